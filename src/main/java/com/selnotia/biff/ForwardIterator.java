package com.selnotia.biff;

/**
 * Walks the cells a sheet holds in a range, row by row from the top and, in a row, column by
 * column from the left. The current cell is in cell, at row and col, and rows is the row holding
 * it (a cell may be taken out of it while the walk goes on).
 */
public class ForwardIterator {
	final SheetData sheet;
	final int firstRow, firstCol, lastRow, lastCol;

	/** The row and column of the current cell. */
	public int row, col;
	/** The current cell. */
	public CellRecord cell;
	/** The cells of the current row. */
	public RowCells rows;

	public ForwardIterator(SheetData sheet, CellRange2 range) {
		this.sheet = sheet;
		this.firstRow = Math.max(range.getFirstRow(), 0);
		this.firstCol = Math.max(range.getFirstCol(), 0);
		this.lastRow = Math.min(range.getLastRow(), sheet.getRowCount() - 1);
		this.lastCol = range.getLastCol();
	}

	/** Goes to the first cell of the range; false when the range holds none. */
	public boolean start() {
		row = firstRow;
		col = firstCol - 1;
		rows = sheet.getRow(row);
		return find();
	}

	/** Goes to the next cell of the range; false past the last one. */
	public boolean next() {
		return find();
	}

	private boolean find() {
		while (row <= lastRow) {
			if (rows != null) {
				int c = rows.nextCol(col);
				if (c >= 0 && c <= lastCol) {
					col = c;
					cell = rows.getCell(c);
					return true;
				}
			}
			row++;
			col = firstCol - 1;
			rows = sheet.getRow(row);
		}
		cell = null;
		return false;
	}
}
