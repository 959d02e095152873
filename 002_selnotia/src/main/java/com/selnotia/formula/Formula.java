package com.selnotia.formula;

import com.selnotia.biff.Evaluation;
import com.selnotia.sheet.CellAnchor;

/**
 * A compiled formula as the workbook keeps it: the formula of a cell, a defined name or a format
 * extension. The formula engine's compiled formula (AddinState) is one.
 */
public interface Formula extends Evaluation, CellAnchor, com.selnotia.calc.FormulaValue {
}
