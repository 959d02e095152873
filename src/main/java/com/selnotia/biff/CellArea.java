package com.selnotia.biff;

/**
 * The cells a control is laid over, from the first to the last cell of a range, and whether the
 * control is enabled there (answers the user).
 */
public class CellArea extends AnchorInfo {

	/** The control answers the user. */
	public boolean enabled;

	public CellArea() {
	}

	/** The control lies over the cells from row1, col1 to row2, col2. */
	public void setRange(int row1, int col1, int row2, int col2) {
		setRow(row1);
		setCol(col1);
		setEndRow(row2);
		setEndCol(col2);
	}
}
