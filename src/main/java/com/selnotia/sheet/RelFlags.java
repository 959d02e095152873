package com.selnotia.sheet;

import com.selnotia.biff.CellRange2;
import com.selnotia.core.Lexer;

/**
 * Reads a cell reference in A1 style at a lexer's position: a cell "B3", an area "A1:C4", whole
 * columns "A:C" or whole rows "2:5", each part absolute when a '$' stands before it. The
 * coordinates go into a range, 0-based; the flags tell which parts are relative and whether an
 * area was read. A reference must not run on into a name or a function: "A1B", "A1_x" and "A1("
 * are not references.
 */
public class RelFlags {
	/** Last row and column of a sheet, for whole columns and rows. */
	static final int MAX_ROW = 1048575;
	static final int MAX_COL = 16383;

	private boolean row1Relative, col1Relative, row2Relative, col2Relative;
	private boolean area;

	// one endpoint as read: -1 for a missing row or column
	private int row, col;
	private boolean rowRelative, colRelative;

	public boolean isRow1Relative() {
		return row1Relative;
	}

	public boolean isCol1Relative() {
		return col1Relative;
	}

	public boolean isRow2Relative() {
		return row2Relative;
	}

	public boolean isCol2Relative() {
		return col2Relative;
	}

	/** The last reference read is an area, whole columns or whole rows rather than one cell. */
	public boolean isArea() {
		return area;
	}

	/** Reads a reference within a sheet of 1048576 rows and 16384 columns. */
	public boolean parse(Lexer lexer, CellRange2 range, boolean allowArea) {
		return parse(lexer, range, allowArea, MAX_ROW, MAX_COL);
	}

	/**
	 * Reads a reference within the extended grid of CellRange2 (rows and columns up to
	 * CellRange2.MAX_ROW and MAX_COL), for the formula of the anchor cell.
	 */
	public boolean parseExtended(Lexer lexer, CellRange2 range, boolean allowArea, CellRange2 anchor, int options) {
		return parse(lexer, range, allowArea, CellRange2.MAX_ROW, CellRange2.MAX_COL);
	}

	private boolean parse(Lexer lexer, CellRange2 range, boolean allowArea, int maxRow, int maxCol) {
		int mark = lexer.pos;
		area = false;
		if (!endpoint(lexer, maxRow, maxCol)) {
			lexer.pos = mark;
			return false;
		}
		int r1 = row, c1 = col;
		boolean rr1 = rowRelative, cr1 = colRelative;
		int r2 = r1, c2 = c1;
		boolean rr2 = rr1, cr2 = cr1;
		if (allowArea && lexer.charAt(0) == ':') {
			int colon = lexer.pos;
			lexer.advance();
			if (endpoint(lexer, maxRow, maxCol) && (row < 0) == (r1 < 0) && (col < 0) == (c1 < 0)) {
				area = true;
				r2 = row;
				c2 = col;
				rr2 = rowRelative;
				cr2 = colRelative;
			} else
				lexer.pos = colon;
		}
		// a whole column or row needs its other end, and nothing of a name may follow
		if (!area && (r1 < 0 || c1 < 0) || continuesName(lexer.charAt(0))) {
			lexer.pos = mark;
			return false;
		}
		if (r1 < 0) {
			// whole columns: all rows, which stay where they are when the formula is copied
			r1 = 0;
			r2 = maxRow;
			rr1 = rr2 = false;
		}
		if (c1 < 0) {
			c1 = 0;
			c2 = maxCol;
			cr1 = cr2 = false;
		}
		range.set(r1, c1, r2, c2);
		row1Relative = rr1;
		col1Relative = cr1;
		row2Relative = rr2;
		col2Relative = cr2;
		return true;
	}

	private static boolean continuesName(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '(' || c == '?' || c == '\\' || c == '['
				|| c == '!';
	}

	/** One endpoint: column letters and row digits, or either alone for whole columns or rows. */
	private boolean endpoint(Lexer lexer, int maxRow, int maxCol) {
		int mark = lexer.pos;
		boolean absCol = lexer.charAt(0) == '$';
		if (absCol)
			lexer.advance();
		long c = 0;
		int letters = 0;
		while (letters < 4) {
			char ch = Character.toUpperCase(lexer.charAt(0));
			if (ch < 'A' || ch > 'Z')
				break;
			c = c * 26 + (ch - 'A' + 1);
			lexer.advance();
			letters++;
		}
		if (letters == 0 && absCol) {
			// "$1": the '$' is the row's
			absCol = false;
			lexer.pos = mark;
		}
		boolean absRow = lexer.charAt(0) == '$';
		if (absRow)
			lexer.advance();
		long r = 0;
		int digits = 0;
		while (digits < 11) {
			char ch = lexer.charAt(0);
			if (ch < '0' || ch > '9')
				break;
			r = r * 10 + (ch - '0');
			lexer.advance();
			digits++;
		}
		if (absRow && digits == 0 || letters == 0 && digits == 0 || digits > 0 && (r == 0 || r - 1 > maxRow)
				|| letters > 0 && c - 1 > maxCol || Character.isLetter(lexer.charAt(0))) {
			lexer.pos = mark;
			return false;
		}
		row = digits > 0 ? (int) (r - 1) : -1;
		col = letters > 0 ? (int) (c - 1) : -1;
		rowRelative = !absRow;
		colRelative = !absCol;
		return true;
	}
}
