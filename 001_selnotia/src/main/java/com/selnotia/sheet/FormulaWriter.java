package com.selnotia.sheet;

/**
 * Helpers of the operations that write into a sheet: the check of a range they are given, and
 * the copy of a member of a copied object.
 */
public final class FormulaWriter {

	private FormulaWriter() {
	}

	/** Both corners on the sheet, the first above and left of the second; else SheetException. */
	public static void checkRange(int row1, int col1, int row2, int col2) throws SheetException {
		RangeCheck.checkRange(row1, col1, row2, col2);
	}

	/** The copy of value for the copy operation (shared when it is not copyable). */
	public static <T> T copyOf(T value, com.selnotia.util.CopyInfo copyInfo) {
		return com.selnotia.base.CopySupport.copyOf(value, copyInfo);
	}

	/** Appends the A1 reference of a cell, each part absolute as told ($A$1). */
	public static void appendRef(int row, int col, boolean absRow, boolean absCol, com.selnotia.util.TextBuffer buf) {
		com.selnotia.biff.RefFormatter.appendRef(row, col, absRow, absCol, buf);
	}

	/** Appends the A1 reference of a range (a single cell as one reference, whole rows or columns as such). */
	public static void appendRef(int row1, int col1, int row2, int col2, boolean absRow1, boolean absCol1, boolean absRow2, boolean absCol2, boolean full, com.selnotia.util.TextBuffer buf) {
		com.selnotia.biff.RefFormatter.appendRange(row1, col1, row2, col2, absRow1, absCol1, absRow2, absCol2, full, buf);
	}

	/** Appends the reference of a range with the name of its sheet before it (Sheet1!$A$1). */
	public static void appendRef(com.selnotia.Sheet sheet, int row1, int col1, int row2, int col2, boolean absRow1, boolean absCol1, boolean absRow2, boolean absCol2, boolean full, com.selnotia.util.TextBuffer buf) {
		com.selnotia.biff.RefFormatter.appendSheetRange(sheet, row1, col1, row2, col2, absRow1, absCol1, absRow2, absCol2, full, buf);
	}
}
