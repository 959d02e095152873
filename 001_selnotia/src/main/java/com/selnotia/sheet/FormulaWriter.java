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
}
