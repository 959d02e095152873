package com.selnotia.sheet;

/**
 * The progress of a workbook read: the sheet whose cells are being read and the number of cells
 * read into it and into the whole book.
 */
public class ReaderState {
	private SheetModel sheet;
	private int sheetCells;
	private int bookCells;

	/** The cells of sheet are read from now on. */
	public void startSheet(SheetModel sheet) {
		this.sheet = sheet;
		sheetCells = 0;
	}

	/** One more cell was read. */
	public void cellRead() {
		sheetCells++;
		bookCells++;
	}

	public SheetModel getSheet() {
		return sheet;
	}

	/** The cells read into the current sheet. */
	public int getSheetCellCount() {
		return sheetCells;
	}

	/** The cells read into the book. */
	public int getBookCellCount() {
		return bookCells;
	}
}
