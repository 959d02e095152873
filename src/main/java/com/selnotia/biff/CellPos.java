package com.selnotia.biff;

/**
 * A cell position a selection moves: set as a pair, stepped a row or column at a time, and
 * ordered row first.
 */
public class CellPos extends CellPosBase implements Comparable<CellPos> {

	public CellPos() {
	}

	public CellPos(CellPos other) {
		super(other.row, other.col);
	}

	public void setRowCol(int row, int col) {
		this.row = row;
		this.col = col;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public void setCol(int col) {
		this.col = col;
	}

	public void copyFrom(CellPos other) {
		setRowCol(other.row, other.col);
	}

	/** The top-left cell of the range. */
	public void setFromRange(CellRange2 range) {
		setRowCol(range.getFirstRow(), range.getFirstCol());
	}

	/** Steps the row by step and returns it. */
	public int nextRow(int step) {
		return row += step;
	}

	public int nextCol(int step) {
		return col += step;
	}

	public int compareTo(CellPos other) {
		return row != other.row ? (row < other.row ? -1 : 1) : Integer.compare(col, other.col);
	}
}
