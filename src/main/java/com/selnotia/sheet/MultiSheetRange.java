package com.selnotia.sheet;

import com.selnotia.core.BookException;

/**
 * The same ranges of cells on several sheets (a group of sheets a format is pasted to): the
 * sheets in order and the ranges, each checked against the sheets' protection before an edit.
 */
public class MultiSheetRange {

	private final java.util.ArrayList<SheetImpl> sheets = new java.util.ArrayList<SheetImpl>();
	private final java.util.ArrayList<CellRange> ranges = new java.util.ArrayList<CellRange>();

	public MultiSheetRange() {
	}

	/** The ranges on the one sheet. */
	public MultiSheetRange(SheetImpl sheet, RangeList ranges) {
		addSheet(sheet);
		for (int i = 0; i < ranges.size(); i++)
			addRange(ranges.get(i));
	}

	public void addSheet(SheetImpl sheet) {
		sheets.add(sheet);
	}

	public void addRange(RangeArea2 range) {
		ranges.add(new CellRange(range, null));
	}

	public int getSheetCount() {
		return sheets.size();
	}

	public SheetImpl getSheet(int i) {
		return sheets.get(i);
	}

	public int getRangeCount() {
		return ranges.size();
	}

	public CellRange getRange(int i) {
		return ranges.get(i);
	}

	/** Some range is whole rows (all the columns). */
	public boolean hasWholeRows() {
		for (CellRange r : ranges)
			if (r.isWholeRows())
				return true;
		return false;
	}

	/** Some range is whole columns (all the rows). */
	public boolean hasWholeColumns() {
		for (CellRange r : ranges)
			if (r.isWholeColumns())
				return true;
		return false;
	}

	/** Some range is the whole sheet. */
	public boolean isWholeSheet() {
		for (CellRange r : ranges)
			if (r.isAllCells())
				return true;
		return false;
	}

	/** Throws when an edit of the kinds in flags is refused on a range of a sheet (a locked cell of a protected sheet). */
	public void verify(short flags) throws BookException {
		for (SheetImpl sheet : sheets)
			for (CellRange r : ranges)
				sheet.checkLocked(r.getFirstRow(), r.getFirstCol(), r.getLastRow(), r.getLastCol(), flags);
	}
}
