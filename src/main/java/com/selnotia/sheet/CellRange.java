package com.selnotia.sheet;

/**
 * A range of cells of a sheet of the model: the active range, the range of an array formula or
 * of a name, a range of the selection.
 */
public class CellRange extends com.selnotia.biff.SheetRange implements RangeRef {

	public CellRange(int row1, int col1, int row2, int col2, SheetModel sheet) {
		super(row1, col1, row2, col2, sheet);
	}

	/** The range of one cell. */
	public CellRange(int row, int col, SheetModel sheet) {
		super(row, col, sheet);
	}

	public CellRange(RangeArea2 area, SheetModel sheet) {
		this(area.getFirstRow(), area.getFirstCol(), area.getLastRow(), area.getLastCol(), sheet);
	}

	/** A range of no sheet, which parse reads references with. */
	public CellRange() {
		this(0, 0, 0, 0, null);
	}

	private static final java.util.regex.Pattern R1C1 = java.util.regex.Pattern.compile(
			"(?i)R(\\[-?\\d+\\]|\\d+)?C(\\[-?\\d+\\]|\\d+)?(?::R(\\[-?\\d+\\]|\\d+)?C(\\[-?\\d+\\]|\\d+)?)?");

	/**
	 * Reads the reference at the lexer's position into range: in R1C1 style, its relative parts
	 * counted from row and col, or in A1 style; a second cell only when allowRange. False, with
	 * range unchanged, when there is no reference.
	 */
	public boolean parse(com.selnotia.core.Lexer lexer, CellRect range, boolean allowRange, int row, int col) {
		String text = lexer.toString().trim();
		java.util.regex.Matcher m = R1C1.matcher(text);
		if (m.matches() && (allowRange || text.indexOf(':') < 0)) {
			int r1 = index(m.group(1), row, 0), c1 = index(m.group(2), col, 0);
			boolean second = text.indexOf(':') >= 0;
			int r2 = second ? index(m.group(3), row, com.selnotia.core.RefParser.MAX_ROW) : m.group(1) == null ? com.selnotia.core.RefParser.MAX_ROW : r1;
			int c2 = second ? index(m.group(4), col, com.selnotia.core.RefParser.MAX_COL) : m.group(2) == null ? com.selnotia.core.RefParser.MAX_COL : c1;
			range.set(Math.min(r1, r2), Math.min(c1, c2), Math.max(r1, r2), Math.max(c1, c2));
			return true;
		}
		com.selnotia.core.RefParser refs = new com.selnotia.core.RefParser();
		CellSpan span = refs.parseRange(text);
		if (span == null || !allowRange && refs.isRange)
			return false;
		range.set(span.getFirstRow(), span.getFirstCol(), span.getLastRow(), span.getLastCol());
		return true;
	}

	/** A row or column of R1C1 text: absolute from 1, [n] relative to base, none the first or last. */
	private static int index(String part, int base, int none) {
		if (part == null)
			return none;
		if (part.startsWith("["))
			return base + Integer.parseInt(part.substring(1, part.length() - 1));
		return Integer.parseInt(part) - 1;
	}


	@Override
	public SheetModel getSheet() {
		return (SheetModel) super.getSheet();
	}
}
