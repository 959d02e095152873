package com.selnotia.options;

/**
 * How a table's style is applied to it (the style info of a table part): the first and last
 * columns set off, and the stripes of its rows and columns.
 */
public class TableOptions {

	private boolean firstColumn;
	private boolean lastColumn;
	private boolean rowStripes = true;
	private boolean columnStripes;

	public boolean isShowFirstColumn() {
		return firstColumn;
	}

	public void setShowFirstColumn(boolean show) {
		firstColumn = show;
	}

	public boolean isShowLastColumn() {
		return lastColumn;
	}

	public void setShowLastColumn(boolean show) {
		lastColumn = show;
	}

	public boolean isShowRowStripes() {
		return rowStripes;
	}

	public void setShowRowStripes(boolean show) {
		rowStripes = show;
	}

	public boolean isShowColumnStripes() {
		return columnStripes;
	}

	public void setShowColumnStripes(boolean show) {
		columnStripes = show;
	}
}
