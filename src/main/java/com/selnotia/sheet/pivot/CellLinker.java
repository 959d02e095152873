package com.selnotia.sheet.pivot;

import com.selnotia.biff.CopyContext;
import com.selnotia.core.ArrayFormula;
import com.selnotia.core.BookException;
import com.selnotia.core.Replicable;
import com.selnotia.format.ParagraphMarks;
import com.selnotia.pivot.PivotException;
import com.selnotia.sheet.CellHandler;
import com.selnotia.sheet.CellRect;
import com.selnotia.sheet.CellView;
import com.selnotia.sheet.RangeArea2;
import com.selnotia.sheet.SheetCalc;
import com.selnotia.sheet.SheetModel;
import com.selnotia.util.Reusable;

/**
 * The first handler of an engine's range (SheetCalc): links the range to the pivot tables of its
 * sheets. While the range lies on a pivot table, the linker takes the entries alone (affinity 2)
 * and refuses them, since the cells of a pivot table are written by the table, not typed.
 */
public class CellLinker implements CellHandler {

	private final SheetCalc owner;
	private final View view;
	private boolean active;

	public CellLinker(SheetCalc owner) {
		this.owner = owner;
		this.view = new View(owner);
	}

	/** True when a range of the owner overlaps a pivot table on one of its sheets. */
	public boolean isOnPivotTable() {
		for (int s = 0; s < owner.getSheetCount(); s++) {
			SheetModel sheet = owner.getSheet(s);
			for (int p = 0; p < sheet.getPivotRangeCount(); p++) {
				CellRect location = sheet.getPivotRange(p).getLocation();
				if (location == null)
					continue;
				for (int r = 0; r < owner.getRangeCount(); r++) {
					RangeArea2 range = owner.getRange(r);
					if (location.intersects(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol()))
						return true;
				}
			}
		}
		return false;
	}

	public boolean isActive() {
		return active;
	}

	// ---- CellHandler

	public short getAffinity() {
		return isOnPivotTable() ? (short) 2 : (short) 0;
	}

	public CellView getView() {
		return view;
	}

	public void clear() {
		active = false;
	}

	public void activate() {
		active = true;
	}

	public void deactivate() {
		active = false;
	}

	/** Nothing is entered through the linker, so giving up an entry only takes it out of the routing. */
	public void cancel() {
		active = false;
	}

	/** After the range changed, the linker takes part again only while it is on a pivot table. */
	public void restart() {
		active = isOnPivotTable();
	}

	/** Takes the state of the linker of the range this one's range was copied from. */
	public void copy(CellLinker other, CopyContext context) {
		active = other.active;
	}

	/** Refuses an entry while the range lies on a pivot table. */
	void checkEntry() throws PivotException {
		if (active && isOnPivotTable())
			throw new PivotException(PivotException.CANNOT_EDIT);
	}

	/** The view entries go through while the linker routes them: reads are the range's own. */
	public class View extends SheetCalc.ViewBase {

		View(SheetCalc owner) {
			super(owner);
		}

		@Override
		protected Replicable newCopy(CopyContext context) {
			SheetCalc copy = (SheetCalc) resolve(context);
			return copy.getLinker().view;
		}

		@Override
		protected void copyFrom(Reusable src, CopyContext context) {
			super.copyFrom(src, context);
		}

		public String getFormula() throws BookException {
			return owner.getCalcView().getFormula();
		}

		public int setFormula(ArrayFormula text) throws BookException {
			checkEntry();
			return 0;
		}

		public int setFormula(ArrayFormula text, ParagraphMarks marks) throws BookException {
			checkEntry();
			return 0;
		}
	}
}
