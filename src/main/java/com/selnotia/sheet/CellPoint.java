package com.selnotia.sheet;

/**
 * A cell position the mouse tools move as they locate the pointer on a pane.
 */
public class CellPoint extends CellPosition {

	public CellPoint() {
	}

	public CellPoint(int row, int col) {
		super(row, col);
	}

	public void setRow(int row) {
		setPosition(row, getCol());
	}

	public void setCol(int col) {
		setPosition(getRow(), col);
	}

	public CellPoint copy() {
		return new CellPoint(getRow(), getCol());
	}
}
