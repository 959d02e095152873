package com.selnotia.biff;

/**
 * Walks the cells a sheet holds in a range backwards: rows from the bottom and, in a row, columns
 * from the right, so that taking the current cell out of its row (rows) leaves the cells still to
 * come where they are. The current cell is in cell, at row and col.
 */
public class ReverseIterator extends ForwardIterator {

	public ReverseIterator(SheetData sheet, CellRange2 range) {
		super(sheet, range);
	}

	/** Goes to the last cell of the range; false when the range holds none. */
	@Override
	public boolean start() {
		row = lastRow;
		rows = sheet.getRow(row);
		col = startCol();
		return find();
	}

	/** Goes to the cell before the current one; false past the first one. */
	@Override
	public boolean next() {
		col--;
		return find();
	}

	private int startCol() {
		return rows != null ? Math.min(lastCol, rows.getLastCol()) : -1;
	}

	private boolean find() {
		while (row >= firstRow) {
			if (rows != null) {
				int first = Math.max(firstCol, rows.getFirstCol());
				for (; col >= first && first >= 0; col--) {
					CellRecord c = rows.getCell(col);
					if (c != null) {
						cell = c;
						return true;
					}
				}
			}
			row--;
			rows = sheet.getRow(row);
			col = startCol();
		}
		cell = null;
		return false;
	}
}
