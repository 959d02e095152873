/*
 * Serves as the base for one area of a pivot table: its ordered list of drawing components, a
 * label taken from resource names, and visible and pending cell rectangles along with a list of
 * tracked cells. insert moves a component within this area or from another one, then marks the
 * whole sheet dirty. HandleImpl exposes the area through PivotFieldRange, wrapping each call in
 * the sheet's beginCalc and endCalc. Snapshot records a cell rectangle with layout values for
 * subclasses to use while laying out. reset sets both rectangles back to -1 and clears the tracked
 * cells.
 */
package com.selnotia.pivot;

import com.selnotia.chart.ref.AbstractDrawingObject;
import com.selnotia.core.ArrayFormula;
import com.selnotia.core.BookException;
import com.selnotia.core.CopyBase;
import com.selnotia.biff.CopyContext;
import com.selnotia.chart.ref.PivotFieldRange;
import com.selnotia.chart.ref.PivotResourceNames;
import com.selnotia.chart.ref.SeriesSource;
import com.selnotia.util.Copyable;
import com.selnotia.core.Instance;
import com.selnotia.core.Replicable;
import com.selnotia.sheet.Workbook;
import com.selnotia.sheet.CellRefResult;
import com.selnotia.sheet.CellSpan;
import com.selnotia.sheet.ComboEditor;
import com.selnotia.sheet.RangeList;
import com.selnotia.sheet.SheetModel;

import com.selnotia.chart.ref.FormulaTokenList;
public abstract class PivotPane extends Replicable {
	/**
	 * Created on first getHandle and reused after that, so each area has one handle.
	 */
	private transient HandleImpl handle;
	private final SheetImpl sheet;
	/**
	 * getScratch empties and returns this same object, so its content lasts only until the next
	 * call.
	 */
	private final transient ArrayFormula scratch = new ArrayFormula();
	/**
	 * All -1 means no area has been laid out; reset restores this.
	 */
	private final transient CellSpan visibleRect = new CellSpan(-1, -1, -1, -1);
	private final transient ArrayFormula label;
	/**
	 * The component list is the only state that copy carries over.
	 */
	private final AbstractDrawingObject.DrawingList components;
	private final transient CellSpan pendingRect = new CellSpan(-1, -1, -1, -1);
	private final transient RangeList rangeList;


	protected PivotPane(SheetImpl sheet, int labelIndex) {
		this.components = new AbstractDrawingObject.DrawingList();
		this.sheet = sheet;
		// The label text is looked up by labelIndex in the resource names of the sheet's cache
		// owner.
		String text = PivotResourceNames.getInstance(this.sheet.getCacheOwner()).getString(labelIndex);
		this.label = new ArrayFormula(text);
		this.rangeList = new RangeList();
	}

	@Override
	protected void copy(Copyable source,CopyContext copyInfo) {
		PivotPane other = (PivotPane)source;
		// The base copy runs first, and then the components are copied with the same copy context.
		super.copy(source, copyInfo);
		this.components.copyFrom(other.components, copyInfo);
	}

	public void reset() {
		this.visibleRect.set(-1, -1, -1, -1);
		this.pendingRect.set(-1, -1, -1, -1);
		this.rangeList.clear();
	}

	/**
	 * Works out the area's cells. The base forgets the previous layout; subclasses place their
	 * components after calling it.
	 */
	public void layout() throws BookException {
		reset();
	}

	protected Snapshot newRegion(CellSpan span, boolean keepEmpty, int level, int order, int depth, boolean hidden) {
		return new Snapshot(span, keepEmpty, level, order, depth, hidden);
	}

	protected Snapshot newRegion(int firstRow, int firstCol, int lastRow, int lastCol, boolean keepEmpty, int level, int order, int depth, boolean hidden) {
		return new Snapshot(firstRow, firstCol, lastRow, lastCol, keepEmpty, level, order, depth, hidden);
	}

	public final SheetImpl getSheet() {
		return this.sheet;
	}

	protected Workbook getBook() {
		return this.sheet.getBook();
	}

	public SheetModel getSheetModel() {
		return this.sheet.getDataLayer();
	}

	protected final ArrayFormula getLabel() {
		return this.label;
	}

	protected final ArrayFormula getScratch() {
		this.scratch.clear();
		return this.scratch;
	}

	public void removeAt(int index) {
		this.components.removeAt(index);
	}

	protected int indexOfSelected() {
		return this.components.indexOf(this.getSheet().getSelected());
	}

	public AbstractDrawingObject componentAt(int index) {
		// An index at or past the size gives null instead of throwing.
		if (index >= this.components.size()) {
			return null;
		}
		return this.components.get(index);
	}

	public abstract AbstractDrawingObject locate(int row, int col);
	public void add(AbstractDrawingObject component) throws BookException {
		this.components.add((Object)component);
	}

	/**
	 * A pos outside 0..size means append. After a change to the worksheet, a component used by a
	 * named-block item is rejected with PivotException LAYOUT_LOCKED.
	 */
	public void insert(PivotPane block, AbstractDrawingObject comp, int pos, boolean notify) throws BookException {
		if (pos > this.components.size() || pos < 0) {
			pos = this.components.size();
		}
		PivotPane otherBlock = comp.getParent();
		SheetImpl sheetModel = this.getSheet();
		if(sheetModel.isModified()) {
			for(int i=0;i<sheetModel.getPageArea().size();i++) {
				if(comp == sheetModel.getPageArea().componentAt(i)) {
					throw new PivotException(PivotException.LAYOUT_LOCKED);
				}
			}
		}
		// A move within this area happens when block is this, or when block is null and the
		// component's parent is this. Moving past its own position shifts pos down by one, since
		// removal closes the gap: moving a in [a,b,c] to pos 2 gives index 0, pos 1, and then
		// [b,a,c].
		if (block == this || block == null && otherBlock == this) {
			int index = this.indexOf(comp);
			if (pos > index) {
				pos--;
			}
			if (index != pos) {
				this.components.remove(comp);
				this.components.insert(comp, pos);
			}
		}
		else {
			// From another area, the component is taken out of the named block, or out of its
			// parent when this area is not locked, without a refresh, before being inserted.
			if (block != null) {
				block.remove(comp, false);
			}
			else if (otherBlock != null && !this.isLocked()) {
				otherBlock.remove(comp, false);
			}
			this.components.insert(comp, pos);
		}

		if (notify) {
			comp.refresh();
		}
		// Every successful insert marks the whole sheet dirty, whether or not notify is set.
		sheetModel.markAllDirty();
	}

	public final void insert(PivotPane block, AbstractDrawingObject comp, int pos) throws BookException {
		this.insert(block, comp, pos, true);
	}

	/**
	 * Unlinks the component as well as dropping it; unlike insert, it does not mark the sheet
	 * dirty.
	 */
	public void remove(AbstractDrawingObject comp, boolean notify) throws BookException{
		this.components.remove(comp);
		comp.unlink();
		if (notify) {
			comp.refresh();
		}

	}

	public final void remove(AbstractDrawingObject comp) throws BookException {
		this.remove(comp, true);
	}

	public void removeAll() throws BookException {
		int i = this.size();
		// Runs back to front so the indices of the components not yet removed stay valid, and each
		// removal refreshes.
		while(--i >= 0) {
			this.remove(this.components.get(i), true);
		}
	}

	public int indexOf(AbstractDrawingObject component) {
		return this.components.indexOf(component);
	}

	public void clear() {
		this.components.clear();
	}

	public int size() {
		return this.components.size();
	}

	public boolean isLocked() {
		// The base area is never locked; insert and BookState's drawing consult this.
		return false;
	}

	public boolean accepts(FormulaTokenList field, PivotItem item) {
		// An item is accepted unless it is hidden and not also visible.
		return !item.isHidden() || item.isVisible();
	}

	public abstract short getKind();

	protected DrawHandler findDrawHandler(ComboEditor.DropButton button) {
		DrawHandler handler = null;
		int count = this.size();
		// Searches from the last component to the first and stops at the first whose owner key
		// matches the button's; null when none matches.
		while(--count >= 0) {
			AbstractDrawingObject component = this.componentAt(count);
			if (component.getOwnerKey() == button.owner) {
				handler = new DrawHandler(component.getField(), button);

				break;
			}
		}
		return handler;
	}



	public abstract void rebuild();

	public CellSpan getVisibleRect() {
		return this.visibleRect;
	}

	protected void setVisibleRect(int row1,int col1,int row2,int col2) {
		this.visibleRect.set(row1, col1, row2, col2);
	}

	public CellSpan getPendingRect() {
		return this.pendingRect;
	}

	protected void setPendingRect(int row1,int col1,int row2,int col2) {
		this.pendingRect.set(row1, col1, row2, col2);
	}

	protected boolean isVisibleAt(int row,int col) {
		return this.getVisibleRect().contains(row, col);
	}

	protected boolean isPendingAt(int row,int col) {
		return this.getPendingRect().contains(row, col);
	}

	protected void track(int row,int col) {
		// Records the cell as a one-cell span; reset clears these.
		this.rangeList.add(new CellSpan(row, col, row, col));
	}

	protected RangeList getRangeList() {
		return this.rangeList;
	}

	protected abstract boolean checkRegion(int row1,int col1,int row2,int col2) throws PivotException;

	protected abstract boolean acceptCell(int row,int col,CellRefResult result) throws BookException;

	public PivotFieldRange getHandle() {
		if(this.handle == null) {
			this.handle = new HandleImpl();
		}
		return this.handle;
	}

	public static PivotPane of(PivotFieldRange handle) {
		// The handle must be one made by getHandle, since it is cast to HandleImpl; null gives
		// null.
		return (handle != null) ? ((HandleImpl) handle).owner() : null;
	}

	protected class HandleImpl implements PivotFieldRange {
		public final void beginCalc() {
			PivotPane.this.getSheet().beginCalc();
		}

		public final void endCalc() {
			PivotPane.this.getSheet().endCalc();
		}

		/**
		 * Refuses while the sheet is being edited or when the entry rejects this handle. The
		 * insert at -1 appends, and the workbook commit runs only if the insert succeeds, while
		 * close and endCalc always run.
		 */
		public void addField(SeriesSource entry) throws BookException {
			this.beginCalc();
			try {
				if (PivotPane.this.getSheet().isEditing()) {
					throw new PivotException(PivotException.EDITING);
				}
				if (!entry.accepts(this)) {
					throw new PivotException(PivotException.FORBIDDEN);
				}
				PendingCommit commit = PendingCommit.createForWorkbook(PivotPane.this.getSheet(), PivotPane.this.getSheet().getBook());
				try {
					PivotPane.this.insert(null, AbstractDrawingObject.of(entry), -1);
					commit.execute();
				} finally {
					commit.close();
				}
			} finally {
				this.endCalc();
			}
		}

		public SeriesSource getField(int index) throws PivotException {
			SeriesSource entry;
			this.beginCalc();
			try {
				// An index outside 0..size-1 throws PivotException INVALID_INDEX.
				if (index < 0 || index >= this.owner().size()) {
					throw new PivotException(PivotException.INVALID_INDEX);
				}
				entry = this.owner().componentAt(index).getField();
			} finally {
				this.endCalc();
			}
			return entry;
		}

		public int getFieldCount() {
			this.beginCalc();
			int count = this.owner().size();
			this.endCalc();
			return count;
		}

		protected final PivotPane owner() {
			return PivotPane.this;
		}

	}

	protected static class Snapshot extends CopyBase {
		private final CellSpan span = new CellSpan();
		private final boolean keepEmpty;
		private final int level;
		private final int order;
		private final int depth;
		private final boolean hidden;

		@Override
		public final Instance newInstance(CopyContext copyinfo) {
			throw new UnsupportedOperationException();
		}


		@Override
		public final void copy(Copyable source, CopyContext copyinfo) {
			throw new UnsupportedOperationException();
		}


		public CellSpan getRect() {
			return this.span;
		}

		public boolean byColumn() {
			return this.hidden;
		}

		/**
		 * The span stays at the CellSpan default; the other constructors set it afterwards.
		 */
		Snapshot(boolean keepEmpty,int level,int order,int depth,boolean hidden) {
			this.keepEmpty = keepEmpty;
			this.level = level;
			this.order = order;
			this.depth = depth;
			this.hidden = hidden;
		}

		Snapshot(int row1,int col1,int row2,int col2,boolean keepEmpty,int level,int order,int depth,boolean hidden) {
			this(keepEmpty, level, order, depth, hidden);
			this.span.set(row1, col1, row2, col2);
		}

		Snapshot(CellSpan source,boolean keepEmpty,int level,int order,int depth,boolean hidden) {
			this(keepEmpty, level, order, depth, hidden);
			this.span.set(source.getFirstRow(), source.getFirstCol(), source.getLastRow(), source.getLastCol());
		}
	}

	// ---- the fields of the area as the rules of format selections read them

	public int getItemCount() {
		return size();
	}

	public AbstractDrawingObject getItem(int index) {
		return componentAt(index);
	}
}
