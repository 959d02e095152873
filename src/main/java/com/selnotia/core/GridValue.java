package com.selnotia.core;

/** One value of a grid of values read from cells: a cell's value. */
public class GridValue extends com.selnotia.util.MatrixCell {

	/** Takes the value of a cell of the sheet. */
	public void setCell(com.selnotia.sheet.Cell cell) {
		assign(cell);
	}
}
