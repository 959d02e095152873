package com.selnotia.sheet;

/**
 * The A1 names of cells.
 */
public final class CellNames {

	private CellNames() {
	}

	/** Appends the name of the cell, with $ before the column (absCol) or the row (absRow). */
	public static void format(int row, int col, boolean absCol, boolean absRow, com.selnotia.core.ArrayFormula out) {
		RangeCheck.formatCellRef(row, col, absRow, absCol, out);
	}
}
