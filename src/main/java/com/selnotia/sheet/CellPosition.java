package com.selnotia.sheet;

/**
 * A cell position, row and column, that the view moves around: the active cell, the end of a
 * selection, the anchor of a drag.
 */
public class CellPosition {
	public int row;
	public int col;

	public CellPosition() {
	}

	public CellPosition(int row, int col) {
		this.row = row;
		this.col = col;
	}

	public CellPosition(CellPosition other) {
		this(other.getRow(), other.getCol());
	}

	public int getRow() {
		return row;
	}

	public int getCol() {
		return col;
	}

	public void set(CellPosition other) {
		setPosition(other.getRow(), other.getCol());
	}

	public void setRow(int row) {
		this.row = row;
	}

	public void setCol(int col) {
		this.col = col;
	}

	public void setPosition(int row, int col) {
		this.row = row;
		this.col = col;
	}

	public void moveTo(int row, int col) {
		setPosition(row, col);
	}

	/** Makes this the offset from other to this position. */
	public void subtract(CellPosition other) {
		setPosition(getRow() - other.getRow(), getCol() - other.getCol());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CellPosition && ((CellPosition) o).getRow() == getRow() && ((CellPosition) o).getCol() == getCol();
	}

	@Override
	public int hashCode() {
		return getRow() * 31 + getCol();
	}
}
