package com.selnotia.sheet;

/**
 * Walks the cells a sheet holds within a range, row by row and left to right in each row; empty
 * places are skipped. After first or next gives true, cell, row and col are the cell reached.
 */
public class CellWalker {

	private final SheetModel sheet;
	private final int row1, col1, row2, col2;
	public Cell cell;
	public int row;
	public int col;

	public CellWalker(SheetModel sheet, RangeArea2 range) {
		this.sheet = sheet;
		this.row1 = range.getFirstRow();
		this.col1 = range.getFirstCol();
		this.row2 = Math.min(range.getLastRow(), sheet.cellStoreFactory.size() - 1);
		this.col2 = range.getLastCol();
	}

	public boolean first() {
		row = row1;
		col = col1 - 1;
		return next();
	}

	public boolean next() {
		for (; row <= row2; row++, col = col1 - 1) {
			RowBlock block = sheet.cellStoreFactory.get(row);
			if (block == null)
				continue;
			int last = Math.min(col2, block.size() - 1);
			while (++col <= last) {
				Cell c = block.getCell(col);
				if (c != null) {
					cell = c;
					return true;
				}
			}
		}
		cell = null;
		return false;
	}
}
