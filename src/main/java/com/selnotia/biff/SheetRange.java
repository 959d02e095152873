package com.selnotia.biff;

/**
 * A range of cells of a given sheet.
 */
public class SheetRange extends CellRange2 implements ActiveArea {
	private final SheetData sheet;

	public SheetRange(int row1, int col1, int row2, int col2, SheetData sheet) {
		super(row1, col1, row2, col2);
		this.sheet = sheet;
	}

	/** The range of one cell. */
	public SheetRange(int row, int col, SheetData sheet) {
		this(row, col, row, col, sheet);
	}

	public SheetData getSheet() {
		return sheet;
	}

	/** The first row of the range. */
	public int getRow() {
		return getFirstRow();
	}

	public int getCol() {
		return getFirstCol();
	}
}
