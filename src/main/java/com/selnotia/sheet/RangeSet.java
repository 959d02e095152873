package com.selnotia.sheet;

import com.selnotia.biff.CopyContext;
import com.selnotia.biff.SheetData;
import com.selnotia.core.Sheet2;
import com.selnotia.util.Reusable;
import com.selnotia.util.ReusableBase;

import java.util.ArrayList;

/**
 * Ranges of cells on one or more sheets of a book, as an action of the engine works on them: the
 * sheets (the selected sheets, or one) and the ranges on each of them, and a cursor on one cell of
 * them. Its copy takes its sheets and ranges, the sheets mapped to the sheets of the copy.
 */
public abstract class RangeSet extends ReusableBase {

	private final Sheet2 host;
	private final ArrayList<SheetModel> sheets = new ArrayList<SheetModel>();
	private final ArrayList<CellRect> ranges = new ArrayList<CellRect>();
	private int guard;

	protected RangeSet(Sheet2 host) {
		this.host = host;
	}

	protected RangeSet(RangeSet source, CopyContext context) {
		this.host = source.host;
		setOwnerCopy(context, this);
	}

	/** The session the ranges' book lives in. */
	public Sheet2 getHost() {
		return host;
	}

	// ---- the ranges changed

	/** The ranges or sheets changed: what was worked out from them is worked out again. */
	protected abstract void invalidate();

	/** An update of the ranges ends. */
	protected abstract void finishUpdate();

	// ---- sheets

	public int getSheetCount() {
		return sheets.size();
	}

	public SheetModel getSheet(int index) {
		return sheets.get(index);
	}

	public void addSheet(SheetModel sheet) {
		if (sheet != null && !sheets.contains(sheet)) {
			sheets.add(sheet);
			invalidate();
		}
	}

	/** The ranges are on that sheet only. */
	public void setSheet(SheetData sheet) {
		sheets.clear();
		if (sheet instanceof SheetModel)
			sheets.add((SheetModel) sheet);
		invalidate();
	}

	/** The sheets as the printers take them. */
	public SheetImpl[] getSheets() {
		ArrayList<SheetImpl> out = new ArrayList<SheetImpl>(sheets.size());
		for (SheetModel s : sheets)
			if (s instanceof SheetImpl)
				out.add((SheetImpl) s);
		return out.toArray(new SheetImpl[out.size()]);
	}

	public void clearSheets() {
		sheets.clear();
		invalidate();
	}

	// ---- ranges

	public int getRangeCount() {
		return ranges.size();
	}

	public RangeArea2 getRange(int index) {
		return ranges.get(index);
	}

	public int size() {
		return getRangeCount();
	}

	public RangeArea2 get(int index) {
		return getRange(index);
	}

	public void addRange(CellRect range) {
		ranges.add(new CellRect(range));
		invalidate();
	}

	/** The ranges, each as its own span (a copy). */
	public java.util.List<CellSpan> getSpans() {
		ArrayList<CellSpan> out = new ArrayList<CellSpan>(ranges.size());
		for (CellRect r : ranges)
			out.add(new CellSpan(r));
		return out;
	}

	public int getCount() {
		return getRangeCount();
	}

	public RangeArea2 getArea(int index) {
		return getRange(index);
	}

	/** Takes the sheets and ranges of source (a copy of its ranges). */
	public void copy(RangeSet source, com.selnotia.util.CopyInfo info) {
		sheets.clear();
		sheets.addAll(source.sheets);
		ranges.clear();
		for (CellRect r : source.ranges)
			ranges.add(new CellRect(r));
		invalidate();
	}

	/** Copies the range at index into out. */
	public void copyRangeTo(int index, CellRect out) {
		out.set(ranges.get(index).getFirstRow(), ranges.get(index).getFirstCol(), ranges.get(index).getLastRow(),
				ranges.get(index).getLastCol());
	}

	/** No sheets, no ranges. */
	public void clear() {
		sheets.clear();
		ranges.clear();
		invalidate();
	}

	/** The sheets of the selection's view are kept; the ranges become those of the selection. */
	public void copy(Selection selection, Object context) {
		ranges.clear();
		for (int i = 0; i < selection.getRangeCount(); i++)
			ranges.add(new CellRect(selection.getRange(i)));
		invalidate();
	}

	// ---- the cursor

	/** The cursor goes back to the first cell of the first range. */
	public void resetPosition() {
		if (!ranges.isEmpty()) {
			CellRect first = ranges.get(0);
			moveTo(first.getFirstRow(), first.getFirstCol());
		}
	}

	/** The ranges become the one cell at row, col, where the cursor is. */
	public void moveTo(int row, int col) {
		ranges.clear();
		ranges.add(new CellRect(row, col));
		invalidate();
	}

	/** The cell the ranges are on now, as an entry reaches it. */
	public CellCursor getCursor() {
		return new CellCursor((SheetCalc) this);
	}

	// ---- guarding the sheets while a view works on them

	/** The sheets are locked against other threads while a view of the ranges works on them. */
	protected void enterGuard() {
		if (guard++ == 0)
			for (SheetModel s : sheets)
				s.lock();
	}

	protected void exitGuard() {
		if (--guard == 0)
			for (SheetModel s : sheets)
				s.unlock();
	}

	// ---- copies

	@Override
	protected void copyFrom(Reusable src, CopyContext context) {
		super.copyFrom(src, context);
		RangeSet other = (RangeSet) src;
		sheets.clear();
		for (SheetModel s : other.sheets) {
			Object mapped = context != null ? context.getReferenceMapper().getMapped(s) : null;
			sheets.add(mapped instanceof SheetModel ? (SheetModel) mapped : s);
		}
		ranges.clear();
		for (CellRect r : other.ranges)
			ranges.add(new CellRect(r));
	}
}
