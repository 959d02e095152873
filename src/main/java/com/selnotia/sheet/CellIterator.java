package com.selnotia.sheet;

/**
 * Walks the cells a sheet holds in a range, row by row.
 */
public class CellIterator {
	private final SheetModel sheet;
	private final int row1, col1, row2, col2;
	private int row, col;
	/** The cell first or next reached. */
	public Cell current;

	/** Walks every cell the sheet holds. */
	public CellIterator(SheetModel sheet) {
		this(sheet, new CellRect(0, 0, com.selnotia.biff.CellRange2.MAX_ROW, com.selnotia.biff.CellRange2.MAX_COL));
	}

	public CellIterator(SheetModel sheet, RangeArea2 range) {
		this.sheet = sheet;
		row1 = range.getFirstRow();
		col1 = range.getFirstCol();
		row2 = Math.min(range.getLastRow(), sheet.getLastRow());
		col2 = Math.min(range.getLastCol(), sheet.getLastCol());
	}

	/** Goes to the first cell held; false when there is none. */
	public boolean first() {
		row = row1;
		col = col1 - 1;
		return next();
	}

	/** Goes to the next cell held; false past the last. */
	public boolean next() {
		while (row <= row2) {
			while (++col <= col2) {
				if ((current = sheet.getCell(row, col)) != null)
					return true;
			}
			row++;
			col = col1 - 1;
		}
		current = null;
		return false;
	}

	public int getRow() {
		return row;
	}

	public int getCol() {
		return col;
	}

	public Cell getCell() {
		return sheet.getCell(row, col);
	}
}
