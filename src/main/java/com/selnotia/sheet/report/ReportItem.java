package com.selnotia.sheet.report;

/**
 * A report of a book: a named range of a sheet that is printed or exported as one piece.
 */
public class ReportItem {

	private String name;
	private int sheet;
	private int row1, col1, row2, col2;

	public ReportItem(String name, int sheet, int row1, int col1, int row2, int col2) {
		this.name = name;
		this.sheet = sheet;
		this.row1 = row1;
		this.col1 = col1;
		this.row2 = row2;
		this.col2 = col2;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getSheet() {
		return sheet;
	}

	public int getFirstRow() {
		return row1;
	}

	public int getFirstCol() {
		return col1;
	}

	public int getLastRow() {
		return row2;
	}

	public int getLastCol() {
		return col2;
	}
}
