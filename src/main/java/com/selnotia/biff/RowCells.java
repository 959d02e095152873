package com.selnotia.biff;

/**
 * The cells of one row, by column.
 */
public class RowCells {
	private CellRecord[] cells = new CellRecord[8];
	private int firstCol = -1;
	private int lastCol = -1;

	public CellRecord getCell(int col) {
		return col >= 0 && col < cells.length ? cells[col] : null;
	}

	/** The first column holding a cell, -1 for an empty row. */
	public int getFirstCol() {
		return firstCol;
	}

	public int getLastCol() {
		return lastCol;
	}

	public boolean isEmpty() {
		return firstCol < 0;
	}

	public void setCell(int col, CellRecord cell) {
		if (cell == null) {
			removeCell(col);
			return;
		}
		if (col >= cells.length) {
			CellRecord[] grown = new CellRecord[Math.max(col + 1, cells.length * 2)];
			System.arraycopy(cells, 0, grown, 0, cells.length);
			cells = grown;
		}
		cells[col] = cell;
		if (firstCol < 0 || col < firstCol)
			firstCol = col;
		if (col > lastCol)
			lastCol = col;
	}

	public void removeCell(int col) {
		if (col < 0 || col >= cells.length || cells[col] == null)
			return;
		cells[col] = null;
		if (col == firstCol || col == lastCol) {
			int f = -1, l = -1;
			for (int c = firstCol; c <= lastCol; c++) {
				if (cells[c] != null) {
					if (f < 0)
						f = c;
					l = c;
				}
			}
			firstCol = f;
			lastCol = l;
		}
	}

	/** Gives back the room the row keeps beyond its last cell. */
	public void release() {
		if (cells.length > lastCol + 1) {
			CellRecord[] kept = new CellRecord[lastCol + 1];
			System.arraycopy(cells, 0, kept, 0, kept.length);
			cells = kept;
		}
	}

	/** Takes the cell at col out of the row, as the cell walks of range operations do. */
	public void removeRow(int col) {
		removeCell(col);
	}

	/** The next column after col holding a cell, or -1. */
	public int nextCol(int col) {
		for (int c = Math.max(col + 1, firstCol); c <= lastCol; c++)
			if (cells[c] != null)
				return c;
		return -1;
	}
}
