package com.selnotia.biff;

/**
 * Where a control or shape stands on a sheet, by cells: from the cell at row, col to the cell at
 * endRow, endCol (the one the object reaches into). A fixed anchor keeps the object's size when
 * the rows and columns it lies over change size.
 */
public class AnchorInfo implements com.selnotia.picture.Anchor {

	private int row;
	private int col;
	private int endRow;
	private int endCol;
	/** The object is not resized with the cells it lies over. */
	public boolean fixed;

	public AnchorInfo() {
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public int getCol() {
		return col;
	}

	public void setCol(int col) {
		this.col = col;
	}

	public int getEndRow() {
		return endRow;
	}

	public void setEndRow(int endRow) {
		this.endRow = endRow;
	}

	public int getEndCol() {
		return endCol;
	}

	public void setEndCol(int endCol) {
		this.endCol = endCol;
	}

	/** True when the cell at row, col is one the object lies over. */
	public boolean covers(int row, int col) {
		return row >= this.row && row <= Math.max(this.row, endRow) && col >= this.col && col <= Math.max(this.col, endCol);
	}

	public boolean isResizable() {
		return !fixed;
	}
}
