package com.selnotia.engine;

import com.selnotia.sheet.Cell;
import com.selnotia.sheet.SheetImpl;
import com.selnotia.sheet.SheetModel;
import com.selnotia.sheet.Workbook;

/**
 * Finds the formula to offer the cell after the one just edited: the formula of the edited cell,
 * written as it reads one row down (when a row is given) or one column right (when a column is).
 */
public class RefFinder {
	private final Workbook book;

	public RefFinder(Workbook book) {
		this.book = book;
	}

	/**
	 * Puts the candidate into found[0] and its index into index[0]; false when the cell at row, col
	 * holds no formula.
	 */
	public boolean findNeighbor(com.selnotia.Sheet sheet, int row, int col, RefCandidate[] found, int[] index, Object hint,
			int downFrom, int rightFrom) {
		SheetModel model = (SheetModel) sheet;
		Cell cell = model.getCell(row, col);
		if (cell == null || !cell.isFormula() || cell.getAnchor() == null)
			return false;
		int targetRow = row + (downFrom != 0 ? 1 : 0), targetCol = col + (rightFrom != 0 ? 1 : 0);
		com.selnotia.core.ArrayFormula text = book.formulas.getPrinter().print(cell.getAnchor(), book, (SheetImpl) model,
				targetCol, targetRow, book.getContext().getOptions(0x20000000));
		if (text == null)
			return false;
		String formula = text.toString();
		found[0] = new RefCandidate(formula.startsWith("=") ? formula : "=" + formula);
		index[0] = 0;
		return true;
	}
}
