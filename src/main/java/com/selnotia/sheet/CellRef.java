package com.selnotia.sheet;

/**
 * A reference to one cell, as a reader parses it from its text (A1) and a sheet tests the cells
 * around it: its row and column, 0-based.
 */
public class CellRef extends CellPosition {

	public CellRef() {
	}

	public CellRef(int row, int col) {
		super(row, col);
	}
}
