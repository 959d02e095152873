package com.selnotia.sheet;

/**
 * Fills a range of a sheet from the cells at its start, as a drag of the fill handle does: the
 * source range is repeated down, up, right or left up to the given row or column (formulas moved
 * with their references, formats with them); where a line of the source holds two numbers or more,
 * the filled cells continue their linear series instead.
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
		int row1 = endRow > 0 ? row - length + 1 : row, col1 = endRow > 0 ? col : col - length + 1, row2 = row, col2 = col;
		int toRow = row + endRow, toCol = col + endCol;
		if (toRow > row2 || toRow < row1) {
			boolean down = toRow > row2;
			int height = row2 - row1 + 1;
			int first = down ? row2 + 1 : toRow, last = down ? toRow : row1 - 1;
			for (int r = first; r <= last; r += height) {
				int end = Math.min(r + height - 1, last);
				int srcStart = down ? row1 : row2 - (end - r);
				sheet.copyRange(r, col1, end, col2, sheet, srcStart, col1, srcStart + (end - r), col2, ALL);
			}
			for (int c = col1; c <= col2; c++)
				continueSeries(sheet, true, c, row1, row2, first, last);
		} else if (toCol > col2 || toCol < col1) {
			boolean right = toCol > col2;
			int width = col2 - col1 + 1;
			int first = right ? col2 + 1 : toCol, last = right ? toCol : col1 - 1;
			for (int c = first; c <= last; c += width) {
				int end = Math.min(c + width - 1, last);
				int srcStart = right ? col1 : col2 - (end - c);
				sheet.copyRange(row1, c, row2, end, sheet, row1, srcStart, row2, srcStart + (end - c), ALL);
			}
			for (int r = row1; r <= row2; r++)
				continueSeries(sheet, false, r, col1, col2, first, last);
		}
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
