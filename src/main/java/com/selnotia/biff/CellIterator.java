package com.selnotia.biff;

/**
 * Walks the cells of a book, sheet by sheet, row by row and column by column.
 */
public class CellIterator {
	private BiffBook book;
	private boolean includeEmpty;
	private int sheetIndex;
	private SheetData sheet;
	private int row;
	private int col;
	private CellRecord cell;

	/** Starts at the first cell of the book; false when it has none. */
	public boolean startSheet(BiffBook book, boolean includeEmpty) {
		this.book = book;
		this.includeEmpty = includeEmpty;
		sheetIndex = 0;
		sheet = book.getSheet(0);
		row = 0;
		col = -1;
		return nextCell();
	}

	/** Moves to the next cell; empty ones only when asked to. */
	public boolean nextCell() {
		while (sheet != null) {
			while (row < sheet.getRowCount()) {
				RowCells r = sheet.getRow(row);
				int next = r != null ? r.nextCol(col) : -1;
				while (next >= 0) {
					col = next;
					cell = r.getCell(col);
					if (includeEmpty || !cell.isEmpty())
						return true;
					next = r.nextCol(col);
				}
				row++;
				col = -1;
			}
			sheet = book.getSheet(++sheetIndex);
			row = 0;
			col = -1;
		}
		cell = null;
		return false;
	}

	/** The sheet of the current cell. */
	public SheetData getAddress() {
		return cell != null ? sheet : null;
	}

	public CellRecord getResult() {
		return cell;
	}

	public int getRowIndex() {
		return row;
	}

	public int getCellIndex() {
		return col;
	}

	/** The current cell when it is a formula cell, which has an evaluation. */
	public EvaluationSource getSource() {
		return cell instanceof EvaluationSource ? (EvaluationSource) cell : null;
	}
}
