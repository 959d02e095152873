package com.selnotia.formula;

import com.selnotia.biff.Evaluation;
import com.selnotia.sheet.CellAnchor;

/**
 * A compiled formula as the workbook keeps it: the formula of a cell, a defined name or a format
 * extension. The formula engine's compiled formula (AddinState) is one.
 */
public interface Formula extends Evaluation, CellAnchor, com.selnotia.calc.FormulaValue {

	/**
	 * The formula is shared by the cells of a range (a file's shared formula): every cell of the
	 * range holds it, its relative references taken from each cell.
	 */
	void setSharedRange(com.selnotia.sheet.FormulaEvaluator evaluator, int firstRow, int firstCol, int lastRow, int lastCol);
}
