package com.selnotia.sheet;

/**
 * Fills on from the cells at the end of a line of a sheet, as a drag of the fill handle does: the
 * line is repeated down or right (formulas moved with their references, formats with them); where
 * it holds two numbers or more, the filled cells continue their linear series instead.
 */
public class AutoFiller {

	/** The contents the filled cells take from the source: values, formulas and formats. */
	private static final short ALL = 7;

	/**
	 * Fills on from a line of length cells that ends at row, col (SheetModel.autoFill, as the fill
	 * handle's RangeSelectTool asks): over endRow rows below it, or else endCol columns right of it;
	 * fillDirection, copyDirection repeat the line's end on the axis filled.
	 */
	public void fill(SheetModel sheet, int row, int col, int endRow, int endCol, int fillDirection, int copyDirection, int length)
			throws com.selnotia.core.BookException {
		boolean down = endRow > 0;
		int count = down ? endRow : endCol, end = down ? row : col;
		for (int k = 1; k <= count; k += length) {
			int n = Math.min(length, count - k + 1);
			if (down)
				sheet.copyRange(row + k, col, row + k + n - 1, col, sheet, row - length + 1, col, row - length + n, col, ALL);
			else
				sheet.copyRange(row, col + k, row, col + k + n - 1, sheet, row, col - length + 1, row, col - length + n, ALL);
		}
		continueSeries(sheet, down, down ? col : row, end - length + 1, end, end + 1, end + count);
	}

	/**
	 * Continues the linear series of a line of the source (a column when down, else a row) of two
	 * numbers or more into the filled cells first..last of the line.
	 */
	private static void continueSeries(SheetModel sheet, boolean down, int line, int start, int end, int first, int last)
			throws com.selnotia.core.BookException {
		int n = end - start + 1;
		if (n < 2)
			return;
		double sumX = 0, sumY = 0, sumXY = 0, sumXX = 0;
		for (int i = 0; i < n; i++) {
			Cell cell = down ? sheet.getCell(start + i, line) : sheet.getCell(line, start + i);
			if (cell == null || cell.isFormula() || !cell.isNumber())
				return;
			double y = cell.getNumber();
			sumX += i;
			sumY += y;
			sumXY += i * y;
			sumXX += (double) i * i;
		}
		double slope = (n * sumXY - sumX * sumY) / (n * sumXX - sumX * sumX);
		double intercept = (sumY - slope * sumX) / n;
		for (int k = first; k <= last; k++) {
			double x = k - start;
			if (down)
				sheet.setNumber(k, line, intercept + slope * x);
			else
				sheet.setNumber(line, k, intercept + slope * x);
		}
	}
}
