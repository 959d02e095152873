package com.selnotia.sheet;

import com.selnotia.biff.CellRange2;
import com.selnotia.core.ArrayFormula;
import com.selnotia.util.SXException;

/**
 * The checks of the arguments the engine is called with (cells, ranges, rows and columns, option
 * values), each throwing a SheetException with the code of a bad argument, and the A1 texts of
 * cells and ranges.
 */
public final class RangeCheck {

	private RangeCheck() {
	}

	private static SheetException bad() {
		return new SheetException(SXException.BAD_ARGUMENT);
	}

	public static void checkRow(int row) throws SheetException {
		if (row < 0 || row > CellRange2.MAX_ROW)
			throw bad();
	}

	public static void checkCol(int col) throws SheetException {
		if (col < 0 || col > CellRange2.MAX_COL)
			throw bad();
	}

	public static void checkCell(int row, int col) throws SheetException {
		checkRow(row);
		checkCol(col);
	}

	/** Both corners lie on the sheet, the first above and left of the second. */
	public static void checkRange(int row1, int col1, int row2, int col2) throws SheetException {
		checkCell(row1, col1);
		checkCell(row2, col2);
		if (row1 > row2 || col1 > col2)
			throw bad();
	}

	public static void checkRowRange(int row1, int row2) throws SheetException {
		checkRow(row1);
		checkRow(row2);
		if (row1 > row2)
			throw bad();
	}

	public static void checkColRange(int col1, int col2) throws SheetException {
		checkCol(col1);
		checkCol(col2);
		if (col1 > col2)
			throw bad();
	}

	/** The way cells move when a range is inserted or deleted: 1 left/right, 2 up/down, 3 rows, 4 columns. */
	public static void checkFlags(short flags) throws SheetException {
		if (flags < 1 || flags > 4)
			throw bad();
	}

	/** A colour index of the palette (0 to 63), or -1 for the default colour. */
	public static void checkIndex(short color) throws SheetException {
		if (color < -1 || color > 63)
			throw bad();
	}

	/** An outline level, 0 (none) to 7. */
	public static void checkOutlineLevel(int level, boolean hide) throws SheetException {
		if (level < 0 || level > 7)
			throw bad();
	}

	/** How a tab bar or scroll bar shows: 0 off, 1 on, 2 only when needed. */
	public static void checkShowMode(short show) throws SheetException {
		if (show < 0 || show > 2)
			throw bad();
	}

	/** Appends the A1 name of the cell, with $ before the row or column when it is absolute. */
	public static void formatCellRef(int row, int col, boolean absRow, boolean absCol, ArrayFormula out) {
		if (absCol)
			out.append('$');
		StringBuilder letters = new StringBuilder();
		for (int c = col + 1; c > 0; c = (c - 1) / 26)
			letters.insert(0, (char) ('A' + (c - 1) % 26));
		out.append(letters.toString());
		if (absRow)
			out.append('$');
		out.append(row + 1);
	}

	/**
	 * Appends the A1 reference of the range, each corner absolute as asked; with collapse, a range
	 * of one cell is written as that cell.
	 */
	public static void formatRangeRef(int row1, int col1, int row2, int col2, boolean absRow1, boolean absCol1,
			boolean absRow2, boolean absCol2, boolean collapse, ArrayFormula out) {
		formatCellRef(row1, col1, absRow1, absCol1, out);
		if (collapse && row1 == row2 && col1 == col2)
			return;
		out.append(':');
		formatCellRef(row2, col2, absRow2, absCol2, out);
	}
}
