package com.selnotia.sheet;

/**
 * A changeable rectangle of cells. An empty rectangle has its last row or column before its
 * first.
 */
public class CellRect extends com.selnotia.biff.CellRange2 implements RangeRef, SelectedRange, CellBlock {

	/** An empty rectangle. */
	public CellRect() {
		this(0, 0, -1, -1);
	}

	/** The single cell row, col. */
	public CellRect(int row, int col) {
		this(row, col, row, col);
	}

	public CellRect(int firstRow, int firstCol, int lastRow, int lastCol) {
		set(firstRow, firstCol, lastRow, lastCol);
	}

	/** The cell at the position. */
	public CellRect(CellPosition position) {
		this(position.getRow(), position.getCol(), position.getRow(), position.getCol());
	}

	public CellRect(RangeArea2 other) {
		copyFrom(other);
	}

	public void copyFrom(RangeArea2 other) {
		set(other.getFirstRow(), other.getFirstCol(), other.getLastRow(), other.getLastCol());
	}

	/** Takes the corners of other. */
	public void set(RangeArea2 other) {
		copyFrom(other);
	}

	/** The range shares a cell with other. */
	public boolean intersects(RangeArea2 other) {
		return overlaps(other);
	}

	public void setFromRange(RangeArea2 other) {
		copyFrom(other);
	}

	/** The bounds under the group editor's names: x the rows, y the columns. */
	public void setX1(int row) {
		row1 = row;
	}

	public void setX2(int row) {
		row2 = row;
	}

	public void setY1(int col) {
		col1 = col;
	}

	public void setY2(int col) {
		col2 = col;
	}

	public int rowCount() {
		return getRowCount();
	}

	public int colCount() {
		return getColCount();
	}

	public void setRows(int first, int last) {
		row1 = first;
		row2 = last;
	}

	public void setColumns(int first, int last) {
		setCols(first, last);
	}

	public void setCols(int first, int last) {
		col1 = first;
		col2 = last;
	}

	/** Whole columns, as the column tools take a selected range (the rows' tools ask isEntireRow). */
	public boolean isValid() {
		return isEntireCol();
	}

	/** The parts of this range outside other: where a fill from other into this range goes. */
	public CellRect[] getIntersections(RangeArea2 other) {
		return subtract(other);
	}

	@Override
	public boolean isEmpty() {
		return row2 < row1 || col2 < col1;
	}

	/** Exchanges first and last row, so that a walk over the rows can run backwards. */
	public void swapRows() {
		int t = row1;
		row1 = row2;
		row2 = t;
	}

	public void swapCols() {
		int t = col1;
		col1 = col2;
		col2 = t;
	}

	public void offset(int rowDelta, int colDelta) {
		shift(rowDelta, colDelta);
	}

	/** Becomes the smallest rectangle holding both a and b. */
	public void setUnion(RangeArea2 a, RangeArea2 b) {
		set(Math.min(a.getFirstRow(), b.getFirstRow()), Math.min(a.getFirstCol(), b.getFirstCol()),
				Math.max(a.getLastRow(), b.getLastRow()), Math.max(a.getLastCol(), b.getLastCol()));
	}

	/** Becomes the rectangle from row1, col1 to row2, col2. */
	public void setArea(int row1, int col1, int row2, int col2) {
		set(row1, col1, row2, col2);
	}

	/** Grows the rectangle to take in the given one. */
	public void union(int firstRow, int firstCol, int lastRow, int lastCol) {
		if (isEmpty()) {
			set(firstRow, firstCol, lastRow, lastCol);
			return;
		}
		if (firstRow < row1)
			row1 = firstRow;
		if (firstCol < col1)
			col1 = firstCol;
		if (lastRow > row2)
			row2 = lastRow;
		if (lastCol > col2)
			col2 = lastCol;
	}

	public boolean overlaps(RangeArea2 other) {
		return overlaps(other.getFirstRow(), other.getFirstCol(), other.getLastRow(), other.getLastCol());
	}

	public boolean overlaps(int firstRow, int firstCol, int lastRow, int lastCol) {
		return !isEmpty() && intersects(firstRow, firstCol, lastRow, lastCol);
	}

	/** True when the given rectangle lies wholly inside this one. */
	public boolean covers(int firstRow, int firstCol, int lastRow, int lastCol) {
		return contains(firstRow, firstCol, lastRow, lastCol);
	}

	public boolean covers(RangeArea2 other) {
		return covers(other.getFirstRow(), other.getFirstCol(), other.getLastRow(), other.getLastCol());
	}

	/** Whole rows: every column of its rows, as print titles of rows are. */
	public boolean isEntireRow() {
		return col1 == 0 && col2 == MAX_COL;
	}

	public boolean isFullRow() {
		return isEntireRow();
	}

	public boolean isFullColumn() {
		return isEntireCol();
	}

	/**
	 * Whole rows as the printers read print titles and areas: to the last column of the grid of
	 * formulas, or of an XLS file's (IV), or further.
	 */
	public boolean isRowRange() {
		return col1 == 0 && col2 >= 255;
	}

	public boolean isRowTitle() {
		return isRowRange();
	}

	/** Whole rows or whole columns: a range to be trimmed to the cells in use. */
	public boolean isUnbounded() {
		return isEntireRow() || isEntireCol();
	}

	/** Whole columns: every row of its columns. */
	public boolean isEntireCol() {
		return row1 == 0 && row2 == MAX_ROW;
	}

	public boolean isColRange() {
		return row1 == 0 && row2 >= 65535;
	}

	public boolean isColumnTitle() {
		return isColRange();
	}

	/** The number of its rows, and of its columns. */
	public int rowExtent() {
		return row2 - row1 + 1;
	}

	public int colExtent() {
		return col2 - col1 + 1;
	}

	/** The last row and the last column. */
	public int getEndRow() {
		return row2;
	}

	public int getEndColumn() {
		return col2;
	}

	/**
	 * The parts of this rectangle outside the other one: at most a band above, one below, and the
	 * pieces left and right between them. Rows 5..9 less rows 5..7 give rows 8..9.
	 */
	public CellRect[] subtract(RangeArea2 other) {
		if (isEmpty())
			return new CellRect[0];
		if (!intersects(other.getFirstRow(), other.getFirstCol(), other.getLastRow(), other.getLastCol()))
			return new CellRect[] {new CellRect((RangeArea2) this)};
		java.util.ArrayList<CellRect> parts = new java.util.ArrayList<CellRect>(4);
		int top = Math.max(row1, other.getFirstRow());
		int bottom = Math.min(row2, other.getLastRow());
		if (row1 < top)
			parts.add(new CellRect(row1, col1, top - 1, col2));
		if (row2 > bottom)
			parts.add(new CellRect(bottom + 1, col1, row2, col2));
		if (col1 < other.getFirstCol())
			parts.add(new CellRect(top, col1, bottom, other.getFirstCol() - 1));
		if (col2 > other.getLastCol())
			parts.add(new CellRect(top, other.getLastCol() + 1, bottom, col2));
		return parts.toArray(new CellRect[parts.size()]);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof RangeArea2))
			return false;
		RangeArea2 r = (RangeArea2) o;
		return r.getFirstRow() == row1 && r.getFirstCol() == col1 && r.getLastRow() == row2
				&& r.getLastCol() == col2;
	}

	@Override
	public int hashCode() {
		return ((row1 * 31 + col1) * 31 + row2) * 31 + col2;
	}

	@Override
	public String toString() {
		return "[" + row1 + "," + col1 + ":" + row2 + "," + col2 + "]";
	}
}
