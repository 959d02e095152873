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

	/** Both corners on the sheet, the first above and left of the second (as checkRange). */
	public static void validateRange(int row1, int col1, int row2, int col2) throws SheetException {
		checkRange(row1, col1, row2, col2);
	}

	/** The copy of a group of a copied format: its values and which of its fields are set. */
	public static <T extends com.selnotia.core.FormatGroup> com.selnotia.core.FormatGroup copyState(T state,
			com.selnotia.util.CopyInfo copyInfo) {
		return state == null ? null : state.copyGroup(copyInfo);
	}

	/**
	 * A reference a copied object keeps: the target book of the copy context when it copies into
	 * another book, else the reference itself.
	 */
	public static Workbook copyRef(Workbook book, com.selnotia.util.CopyInfo copyInfo) {
		if (copyInfo instanceof com.selnotia.biff.CopyContext) {
			com.selnotia.biff.BiffBook target = ((com.selnotia.biff.CopyContext) copyInfo).getTargetBook();
			if (target instanceof Workbook)
				return (Workbook) target;
		}
		return book;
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

	/** Appends the A1 reference of a range to a formula's text (as appendRef). */
	public static void appendRange(int row1, int col1, int row2, int col2, boolean absRow1, boolean absCol1, boolean absRow2, boolean absCol2, boolean full, com.selnotia.core.ArrayFormula out) {
		com.selnotia.util.TextBuffer buf = new com.selnotia.util.TextBuffer();
		appendRef(row1, col1, row2, col2, absRow1, absCol1, absRow2, absCol2, full, buf);
		out.append(buf.toString());
	}

	/** Appends the reference of a range with the name of its sheet before it (Sheet1!$A$1). */
	public static void appendRef(com.selnotia.Sheet sheet, int row1, int col1, int row2, int col2, boolean absRow1, boolean absCol1, boolean absRow2, boolean absCol2, boolean full, com.selnotia.util.TextBuffer buf) {
		com.selnotia.biff.RefFormatter.appendSheetRange(sheet, row1, col1, row2, col2, absRow1, absCol1, absRow2, absCol2, full, buf);
	}

	/** Writes the A1 reference of a range (appendRef), as a structured table reference resolves to. */
	public static void writeArea(int row1, int col1, int row2, int col2, boolean absRow1, boolean absCol1, boolean absRow2, boolean absCol2, boolean full, com.selnotia.core.ArrayFormula out) {
		com.selnotia.util.TextBuffer buf = new com.selnotia.util.TextBuffer();
		appendRef(row1, col1, row2, col2, absRow1, absCol1, absRow2, absCol2, full, buf);
		out.append(buf);
	}

	/** Writes the reference of a range with its sheet's name. */
	public static void writeSheetArea(SheetModel sheet, int row1, int col1, int row2, int col2, boolean absRow1, boolean absCol1, boolean absRow2, boolean absCol2, boolean full, com.selnotia.core.ArrayFormula out) {
		com.selnotia.util.TextBuffer buf = new com.selnotia.util.TextBuffer();
		appendRef(sheet, row1, col1, row2, col2, absRow1, absCol1, absRow2, absCol2, full, buf);
		out.append(buf);
	}

	/** The hash of a value that may be null. */
	public static int hash(Object value) {
		return value == null ? 0 : value.hashCode();
	}

	/** Two values that may be null are equal. */
	public static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/** The copy of value for the copy operation, as copyOf. */
	public static <T> T copy(T value, com.selnotia.util.CopyInfo copyInfo) {
		return copyOf(value, copyInfo);
	}

	/** Appends the A1 reference of a cell, as the formula bar's name box shows it. */
	public static void formatReference(int row, int col, boolean absRow, boolean absCol, com.selnotia.util.TextBuffer buf) {
		appendRef(row, col, absRow, absCol, buf);
	}

	/** The copy the context made of value, or value itself when the copy shares it. */
	public static Object findCopy(com.selnotia.core.SharedObject value, com.selnotia.biff.CopyContext context) {
		return com.selnotia.biff.RefFormatter.equalsNullSafe((com.selnotia.util.Copyable) value, context);
	}
}
