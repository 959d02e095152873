package com.selnotia.biff;

/**
 * A cell position of a selection (its active cell, corners and anchor), as the view reads it.
 */
public class CellPosBase extends com.selnotia.sheet.CellPosition {

	public CellPosBase() {
	}

	public CellPosBase(int row, int col) {
		super(row, col);
	}

	public boolean isAt(int row, int col) {
		return this.row == row && this.col == col;
	}
}
