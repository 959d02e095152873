package com.selnotia.core;

/** A grid of values read from a block of cells (or given as a literal), row by row. */
public class ValueGrid {
	private GridValue[][] rows = new GridValue[0][];

	/** Makes room for rows x cols values; values already read stay. */
	public void resize(int rowCount, int colCount) {
		GridValue[][] grown = new GridValue[rowCount][];
		for (int r = 0; r < rowCount; r++) {
			grown[r] = new GridValue[colCount];
			for (int c = 0; c < colCount; c++)
				grown[r][c] = r < rows.length && c < rows[r].length ? rows[r][c] : new GridValue();
		}
		rows = grown;
	}

	public int getRowCount() {
		return rows.length;
	}

	public int getColCount() {
		return rows.length > 0 ? rows[0].length : 0;
	}

	public GridValue[] getRow(int row) {
		return rows[row];
	}

	public GridValue get(int row, int col) {
		return rows[row][col];
	}
}
