package com.selnotia.sheet;

/**
 * A changeable rectangle of cells. An empty rectangle has its last row or column before its
 * first.
 */
public class CellRect implements RangeArea2 {

	private int firstRow;
	private int firstCol;
	private int lastRow;
	private int lastCol;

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

	public CellRect(RangeArea2 other) {
		copyFrom(other);
	}

	public int getFirstRow() {
		return firstRow;
	}

	public int getFirstCol() {
		return firstCol;
	}

	public int getLastRow() {
		return lastRow;
	}

	public int getLastCol() {
		return lastCol;
	}

	public void set(int firstRow, int firstCol, int lastRow, int lastCol) {
		this.firstRow = firstRow;
		this.firstCol = firstCol;
		this.lastRow = lastRow;
		this.lastCol = lastCol;
	}

	public void copyFrom(RangeArea2 other) {
		set(other.getFirstRow(), other.getFirstCol(), other.getLastRow(), other.getLastCol());
	}

	public void setRows(int first, int last) {
		firstRow = first;
		lastRow = last;
	}

	public void setCols(int first, int last) {
		firstCol = first;
		lastCol = last;
	}

	public void setFirstRow(int row) {
		firstRow = row;
	}

	public void setFirstCol(int col) {
		firstCol = col;
	}

	public void setLastRow(int row) {
		lastRow = row;
	}

	public void setLastCol(int col) {
		lastCol = col;
	}

	public void setRow1(int row) {
		firstRow = row;
	}

	public void setCol1(int col) {
		firstCol = col;
	}

	public void setRow2(int row) {
		lastRow = row;
	}

	public void setCol2(int col) {
		lastCol = col;
	}

	public boolean isEmpty() {
		return lastRow < firstRow || lastCol < firstCol;
	}

	/** Exchanges first and last row, so that a walk over the rows can run backwards. */
	public void swapRows() {
		int t = firstRow;
		firstRow = lastRow;
		lastRow = t;
	}

	public void swapCols() {
		int t = firstCol;
		firstCol = lastCol;
		lastCol = t;
	}

	/** Puts first before last on both axes. */
	public void normalize() {
		if (firstRow > lastRow)
			swapRows();
		if (firstCol > lastCol)
			swapCols();
	}

	public void offset(int rowDelta, int colDelta) {
		firstRow += rowDelta;
		lastRow += rowDelta;
		firstCol += colDelta;
		lastCol += colDelta;
	}

	/** Grows the rectangle to take in the given one. */
	public void union(int row1, int col1, int row2, int col2) {
		if (row1 < firstRow)
			firstRow = row1;
		if (col1 < firstCol)
			firstCol = col1;
		if (row2 > lastRow)
			lastRow = row2;
		if (col2 > lastCol)
			lastCol = col2;
	}

	public boolean overlaps(RangeArea2 other) {
		return overlaps(other.getFirstRow(), other.getFirstCol(), other.getLastRow(), other.getLastCol());
	}

	public boolean overlaps(int row1, int col1, int row2, int col2) {
		return !isEmpty() && intersects(row1, col1, row2, col2);
	}

	/** True when the given rectangle lies wholly inside this one. */
	public boolean covers(int row1, int col1, int row2, int col2) {
		return row1 >= firstRow && row2 <= lastRow && col1 >= firstCol && col2 <= lastCol;
	}

	/**
	 * The parts of this rectangle outside the other one: at most a band above, one below, and the
	 * pieces left and right between them. Rows 5..9 less rows 5..7 give rows 8..9.
	 */
	public CellRect[] subtract(RangeArea2 other) {
		if (isEmpty())
			return new CellRect[0];
		if (!intersects(other.getFirstRow(), other.getFirstCol(), other.getLastRow(), other.getLastCol()))
			return new CellRect[] {new CellRect(this)};
		java.util.ArrayList<CellRect> parts = new java.util.ArrayList<CellRect>(4);
		int top = Math.max(firstRow, other.getFirstRow());
		int bottom = Math.min(lastRow, other.getLastRow());
		if (firstRow < top)
			parts.add(new CellRect(firstRow, firstCol, top - 1, lastCol));
		if (lastRow > bottom)
			parts.add(new CellRect(bottom + 1, firstCol, lastRow, lastCol));
		if (firstCol < other.getFirstCol())
			parts.add(new CellRect(top, firstCol, bottom, other.getFirstCol() - 1));
		if (lastCol > other.getLastCol())
			parts.add(new CellRect(top, other.getLastCol() + 1, bottom, lastCol));
		return parts.toArray(new CellRect[parts.size()]);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof RangeArea2))
			return false;
		RangeArea2 r = (RangeArea2) o;
		return r.getFirstRow() == firstRow && r.getFirstCol() == firstCol && r.getLastRow() == lastRow
				&& r.getLastCol() == lastCol;
	}

	@Override
	public int hashCode() {
		return ((firstRow * 31 + firstCol) * 31 + lastRow) * 31 + lastCol;
	}

	@Override
	public String toString() {
		return "[" + firstRow + "," + firstCol + ":" + lastRow + "," + lastCol + "]";
	}
}
