package com.selnotia.sheet;

/**
 * The address of one cell.
 */
public class CellAddress extends CellSpan {

	public CellAddress(int row, int col) {
		super(row, col);
	}
}
