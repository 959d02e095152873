package com.selnotia.sheet;

/**
 * A rectangle of cells: first and last row and column, all inclusive. Rows run from 0 to
 * 1073741823 and columns from 0 to 32767.
 */
public interface RangeArea2 {

	int getFirstRow();

	int getFirstCol();

	int getLastRow();

	int getLastCol();

	/** The row of the first cell, as a position reads the range. */
	default int getRow() {
		return getFirstRow();
	}

	/** The column of the first cell, as a position reads the range. */
	default int getCol() {
		return getFirstCol();
	}

	/** The bounds as the group editor names them: x the rows, y the columns. */
	default int x1() {
		return getFirstRow();
	}

	default int y1() {
		return getFirstCol();
	}

	default int x2() {
		return getLastRow();
	}

	default int y2() {
		return getLastCol();
	}

	default int getRow1() {
		return getFirstRow();
	}

	default int getCol1() {
		return getFirstCol();
	}

	default int getRow2() {
		return getLastRow();
	}

	default int getCol2() {
		return getLastCol();
	}

	default int getRowCount() {
		return getLastRow() - getFirstRow() + 1;
	}

	default int getColCount() {
		return getLastCol() - getFirstCol() + 1;
	}

	/** More than one cell. */
	default boolean isMultiCell() {
		return getFirstRow() != getLastRow() || getFirstCol() != getLastCol();
	}

	default boolean contains(int row, int col) {
		return row >= getFirstRow() && row <= getLastRow() && col >= getFirstCol() && col <= getLastCol();
	}

	default boolean intersects(int row1, int col1, int row2, int col2) {
		return row1 <= getLastRow() && row2 >= getFirstRow() && col1 <= getLastCol() && col2 >= getFirstCol();
	}

	/** The same cells as other. */
	default boolean isSame(RangeArea2 other) {
		return other != null && getFirstRow() == other.getFirstRow() && getFirstCol() == other.getFirstCol()
				&& getLastRow() == other.getLastRow() && getLastCol() == other.getLastCol();
	}

	default int getColumnCount() {
		return getColCount();
	}

	/** Every column of its rows. */
	default boolean isEntireRows() {
		return getFirstCol() == 0 && getLastCol() == 32767;
	}

	/** The range takes whole columns: all the rows of the sheet. */
	default boolean isEntireColumns() {
		return isEntireCols();
	}

	/** The range spans all the columns of the sheet. */
	default boolean spansAllColumns() {
		return isEntireRows();
	}

	/** The range spans all the rows of the sheet. */
	default boolean spansAllRows() {
		return isEntireCols();
	}

	/** Every row of its columns. */
	/** Every cell of the sheet. */
	default boolean isEntireSheet() {
		return isEntireRows() && isEntireCols();
	}

	/** Whole rows: every column of its rows. */
	default boolean isEntireRow() {
		return isEntireRows();
	}

	/** Whole columns: every row of its columns. */
	default boolean isEntireColumn() {
		return isEntireCols();
	}

	default boolean isEntireCols() {
		return getFirstRow() == 0 && getLastRow() == 1073741823;
	}
}
