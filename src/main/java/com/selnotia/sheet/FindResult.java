package com.selnotia.sheet;

import com.selnotia.biff.BiffBook;
import com.selnotia.biff.CellFinder;

/**
 * A search of a book's cells for text, as the engine runs it (searchAll, runSearch): the cell
 * finder over a rectangle of a range of sheets, which stands on the cell found.
 */
public class FindResult extends CellFinder {

	public FindResult(BiffBook book, int firstSheet, int firstRow, int firstCol, int lastSheet, int lastRow, int lastCol) {
		super(book, firstSheet, firstRow, firstCol, lastSheet, lastRow, lastCol);
	}

	/** The search standing on the first cell that matches, or null when none does. */
	public FindResult find(String pattern, int flags, boolean reset, boolean advance) {
		return (FindResult) findFirst(pattern, flags, reset, advance);
	}

	/** The number of the sheet of the cell found. */
	public int getSheetIndex() {
		return getSheetNo();
	}
}
