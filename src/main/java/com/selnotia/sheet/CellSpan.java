package com.selnotia.sheet;

/**
 * A cell rectangle as the editors and readers pass it around; its first cell is its position.
 */
public class CellSpan extends CellRect {

	public CellSpan() {
		super();
	}

	public CellSpan(int row, int col) {
		super(row, col);
	}

	public CellSpan(int firstRow, int firstCol, int lastRow, int lastCol) {
		super(firstRow, firstCol, lastRow, lastCol);
	}

	public CellSpan(RangeArea2 other) {
		super(other);
	}

	/** The span holds the cell at pos. */
	public boolean contains(CellPosition pos) {
		return pos.getRow() >= getFirstRow() && pos.getRow() <= getLastRow() && pos.getCol() >= getFirstCol()
				&& pos.getCol() <= getLastCol();
	}

	public void setArea(int firstRow, int firstCol, int lastRow, int lastCol) {
		set(firstRow, firstCol, lastRow, lastCol);
	}

	public int getRow() {
		return getFirstRow();
	}

	public int getCol() {
		return getFirstCol();
	}

	/** The number of rows, as the span's extent from its first row. */
	public int getRowOffset() {
		return getRowCount();
	}

	public int getColOffset() {
		return getColCount();
	}

	/** Takes the cells of other. */
	public void set(RangeArea2 other) {
		set(other.getFirstRow(), other.getFirstCol(), other.getLastRow(), other.getLastCol());
	}

	public void setRow(int row) {
		setRowRange(row, row);
	}

	public void setRows(int first, int last) {
		setRowRange(first, last);
	}

	public void setCol(int col) {
		setColRange(col, col);
	}

	public void setCols(int first, int last) {
		setColRange(first, last);
	}

	/** True when the two rectangles share a cell. */
	public boolean intersects(RangeArea2 a, RangeArea2 b) {
		return a.intersects(b.getFirstRow(), b.getFirstCol(), b.getLastRow(), b.getLastCol());
	}
}
