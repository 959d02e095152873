package com.selnotia.biff;

import com.selnotia.util.CopyInfo;

/**
 * A rectangle of cells: first and last row, first and last column, inclusive. A last row of
 * MAX_ROW or a last column of MAX_COL means the range runs to the end of the sheet.
 */
public class CellRange2 implements com.selnotia.sheet.RangeArea2 {

	/** Last row and column of a sheet: a range that reaches them is open at that end. */
	public static final int MAX_ROW = 1073741823;
	public static final int MAX_COL = 32767;

	/**
	 * A range held as a reference to cells.
	 */
	public static class Ref extends CellRange2 {

		public Ref() {
		}

		public Ref(int firstRow, int firstCol, int lastRow, int lastCol) {
			super(firstRow, firstCol, lastRow, lastCol);
		}
	}

	protected int row1;
	protected int col1;
	protected int row2;
	protected int col2;

	public CellRange2() {
	}

	public CellRange2(int firstRow, int firstCol, int lastRow, int lastCol) {
		set(firstRow, firstCol, lastRow, lastCol);
	}

	/** The single cell at pos. */
	public CellRange2(CellPos pos) {
		this(pos.row, pos.col, pos.row, pos.col);
	}

	/** Grows the range to take in pos. */
	public void include(CellPos pos) {
		set(Math.min(getFirstRow(), pos.row), Math.min(getFirstCol(), pos.col), Math.max(getLastRow(), pos.row), Math.max(getLastCol(), pos.col));
	}

	public CellRange2(CellRange2 source) {
		copyFrom(source);
	}

	public void set(int firstRow, int firstCol, int lastRow, int lastCol) {
		row1 = firstRow;
		col1 = firstCol;
		row2 = lastRow;
		col2 = lastCol;
	}

	public final void setRange(int firstRow, int firstCol, int lastRow, int lastCol) {
		set(firstRow, firstCol, lastRow, lastCol);
	}

	public final void setBounds(int firstRow, int firstCol, int lastRow, int lastCol) {
		set(firstRow, firstCol, lastRow, lastCol);
	}

	public void copyFrom(CellRange2 source) {
		set(source.row1, source.col1, source.row2, source.col2);
	}

	public final void assign(CellRange2 source) {
		copyFrom(source);
	}

	public final void setFrom(CellRange2 source) {
		copyFrom(source);
	}

	public final int getFirstRow() {
		return row1;
	}

	public final int getFirstCol() {
		return col1;
	}

	public final int getLastRow() {
		return row2;
	}

	public final int getLastCol() {
		return col2;
	}

	public final int getTopRow() {
		return row1;
	}

	public final int getLeftCol() {
		return col1;
	}

	public final int getBottomRow() {
		return row2;
	}

	public final int getRightCol() {
		return col2;
	}

	public final int getRow1() {
		return row1;
	}

	public final int getCol1() {
		return col1;
	}

	public final int getRow2() {
		return row2;
	}

	public final int getCol2() {
		return col2;
	}

	public final int getTop() {
		return row1;
	}

	public final int getLeft() {
		return col1;
	}

	public final int getBottom() {
		return row2;
	}

	public final int getRight() {
		return col2;
	}

	public final int firstRow() {
		return row1;
	}

	public final int firstCol() {
		return col1;
	}

	public final int lastRow() {
		return row2;
	}

	public final int lastCol() {
		return col2;
	}

	public final int getFirstColumn() {
		return col1;
	}

	public final int getLastColumn() {
		return col2;
	}

	/** The four bounds in constructor order: first row, first column, last row, last column. */
	public final int getFirst() {
		return row1;
	}

	public final int getSecond() {
		return col1;
	}

	public final int getThird() {
		return row2;
	}

	public final int getLast() {
		return col2;
	}

	public final void setFirst(int value) {
		row1 = value;
	}

	public final void setSecond(int value) {
		col1 = value;
	}

	public final void setThird(int value) {
		row2 = value;
	}

	public final void setLast(int value) {
		col2 = value;
	}

	public final void setFirstRow(int row) {
		row1 = row;
	}

	public final void setFirstCol(int col) {
		col1 = col;
	}

	public final void setLastRow(int row) {
		row2 = row;
	}

	public final void setLastCol(int col) {
		col2 = col;
	}

	public final void setBottomRow(int row) {
		row2 = row;
	}

	public final void setRightCol(int col) {
		col2 = col;
	}

	public final void setRow1(int row) {
		setFirstRow(row);
	}

	public final void setCol1(int col) {
		setFirstCol(col);
	}

	public final void setCol2(int col) {
		setLastCol(col);
	}

	public final void setRow2(int row) {
		row2 = row;
	}

	public final void setFirstColumn(int col) {
		col1 = col;
	}

	public final void setLastColumn(int col) {
		col2 = col;
	}

	public final void setRowRange(int firstRow, int lastRow) {
		row1 = firstRow;
		row2 = lastRow;
	}

	public final void setColRange(int firstCol, int lastCol) {
		col1 = firstCol;
		col2 = lastCol;
	}

	public final int getRowCount() {
		return row2 - row1 + 1;
	}

	public final int getColCount() {
		return col2 - col1 + 1;
	}

	public final int getColumnCount() {
		return getColCount();
	}

	public final int height() {
		return getRowCount();
	}

	public final int width() {
		return getColCount();
	}

	public final int rowSpan() {
		return getRowCount();
	}

	public final int colSpan() {
		return getColCount();
	}

	public final int getSpanCount() {
		return getRowCount();
	}

	/** No cells: the first row or column lies after the last, or the range is unset. */
	public boolean isEmpty() {
		return row1 < 0 || col1 < 0 || row2 < row1 || col2 < col1;
	}

	/** More than one row and more than one column. */
	public final boolean isTwoDimensional() {
		return row2 > row1 && col2 > col1;
	}

	/** The range runs down to the last row of the sheet. */
	public final boolean hasRowLimit() {
		return row2 >= MAX_ROW;
	}

	/** The range runs right to the last column of the sheet. */
	public final boolean hasColLimit() {
		return col2 >= MAX_COL;
	}

	/** Whole rows: all columns (to the sheet's last, 16383, as a reference A:XFD gives it, or further). */
	public final boolean isWholeRows() {
		return col1 <= 0 && col2 >= 16383;
	}

	/** Whole columns: all rows (to the sheet's last, 1048575, as a reference A:A gives it, or further). */
	public final boolean isWholeColumns() {
		return row1 <= 0 && row2 >= com.selnotia.util.CacheOwner.MAX_ROW;
	}

	/** The range covers every row (whole columns). */
	public final boolean spansAllRows() {
		return isWholeColumns();
	}

	/** The range covers every column (whole rows). */
	public final boolean spansAllColumns() {
		return isWholeRows();
	}

	public final boolean isStartOpen() {
		return isWholeRows();
	}

	public final boolean isEndOpen() {
		return isWholeColumns();
	}

	public final boolean isAllCells() {
		return isWholeRows() && isWholeColumns();
	}

	public final boolean contains(int row, int col) {
		return row >= row1 && row <= row2 && col >= col1 && col <= col2;
	}

	public final boolean contains(int firstRow, int firstCol, int lastRow, int lastCol) {
		return firstRow >= row1 && lastRow <= row2 && firstCol >= col1 && lastCol <= col2;
	}

	public final boolean contains(CellRange2 other) {
		return contains(other.row1, other.col1, other.row2, other.col2);
	}

	public final boolean intersects(CellRange2 other) {
		return other.row1 <= row2 && other.row2 >= row1 && other.col1 <= col2 && other.col2 >= col1;
	}

	/**
	 * Cuts this range to its overlap with other; false, and unchanged, when they do not overlap.
	 */
	public final boolean intersect(CellRange2 other) {
		if (!intersects(other))
			return false;
		set(Math.max(row1, other.row1), Math.max(col1, other.col1), Math.min(row2, other.row2), Math.min(col2, other.col2));
		return true;
	}

	/**
	 * Sets this range to the smallest range that holds both a and b.
	 */
	public final void setBounding(CellRange2 a, CellRange2 b) {
		set(Math.min(a.row1, b.row1), Math.min(a.col1, b.col1), Math.max(a.row2, b.row2), Math.max(a.col2, b.col2));
	}

	/** Orders the bounds so that first is not after last. */
	public final void normalize() {
		if (row1 > row2) {
			int t = row1;
			row1 = row2;
			row2 = t;
		}
		if (col1 > col2) {
			int t = col1;
			col1 = col2;
			col2 = t;
		}
	}

	public final void shift(int rows, int cols) {
		row1 += rows;
		row2 += rows;
		col1 += cols;
		col2 += cols;
	}

	public final boolean sameAs(CellRange2 other) {
		return other != null && row1 == other.row1 && col1 == other.col1 && row2 == other.row2 && col2 == other.col2;
	}

	/**
	 * 0 for the same bounds; otherwise the order of the first bound that differs.
	 */
	public int compare(CellRange2 other, CopyInfo copyInfo) {
		int d = row1 - other.row1;
		if (d == 0)
			d = col1 - other.col1;
		if (d == 0)
			d = row2 - other.row2;
		if (d == 0)
			d = col2 - other.col2;
		return d;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CellRange2 && sameAs((CellRange2) o);
	}

	@Override
	public int hashCode() {
		return ((row1 * 31 + col1) * 31 + row2) * 31 + col2;
	}

	@Override
	public String toString() {
		// the reference as a formula reads it (A1:C6), as the auto filter's criteria take it
		com.selnotia.util.TextBuffer text = new com.selnotia.util.TextBuffer();
		RefFormatter.appendRange(row1, col1, row2, col2, false, false, false, false, true, text);
		return text.toString();
	}

	public boolean containsPos(CellPos pos) {
		return contains(pos.row, pos.col);
	}

	/** The range becomes the rectangle between two corners, whichever way round they are. */
	public void clipTo(CellPos a, CellPos b) {
		setBounds(Math.min(a.row, b.row), Math.min(a.col, b.col), Math.max(a.row, b.row), Math.max(a.col, b.col));
	}

	/** The range holds all the cells the shape lies over. */
	public boolean covers(Shape shape) {
		CellRange2 c = shape.getCells();
		return c != null && getFirstRow() <= c.getFirstRow() && c.getLastRow() <= getLastRow()
				&& getFirstCol() <= c.getFirstCol() && c.getLastCol() <= getLastCol();
	}

	/** The range and the cells the shape lies over meet. */
	public boolean matches(Shape shape) {
		CellRange2 c = shape.getCells();
		return c != null && intersects(c);
	}

	/** The range becomes the smallest one holding base and the cells the shape lies over. */
	public void expandWith(CellRange2 base, Shape shape) {
		CellRange2 c = shape.getCells();
		if (c == null)
			return;
		setBounds(Math.min(base.getFirstRow(), c.getFirstRow()), Math.min(base.getFirstCol(), c.getFirstCol()),
				Math.max(base.getLastRow(), c.getLastRow()), Math.max(base.getLastCol(), c.getLastCol()));
	}
}
