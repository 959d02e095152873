package com.selnotia.sheet;

/**
 * A block of cells of a sheet that values are imported into, in row order: the sheet, the first
 * row and column, the last row and column, and the number of values per row.
 */
public class CellImport {
	final Workbook book;
	final SheetImpl sheet;
	final int firstRow;
	final int firstCol;
	final int lastRow;
	final int lastCol;
	final int width;
	private int row;
	private int col;

	public CellImport(Workbook book, int sheet, int firstRow, int firstCol, int lastRow, int lastCol, int width) {
		this.book = book;
		this.sheet = book.getWorksheet(sheet);
		this.firstRow = firstRow;
		this.firstCol = firstCol;
		this.lastRow = lastRow;
		this.lastCol = lastCol;
		this.width = width > 0 ? width : lastCol - firstCol + 1;
		this.row = firstRow;
		this.col = firstCol;
	}

	/** Puts the next value into the block; false when the block is full. */
	public boolean add(String text) throws com.selnotia.core.BookException {
		if (row > lastRow)
			return false;
		sheet.setEntry(row, col, text);
		if (++col > lastCol || col - firstCol >= width) {
			col = firstCol;
			row++;
		}
		return true;
	}
}
