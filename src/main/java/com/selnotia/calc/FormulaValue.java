package com.selnotia.calc;

/**
 * A formula compiled for a book: what a cell, a name, a validation or a condition holds (the
 * formula engine's compiled formulas are ones).
 */
public interface FormulaValue extends com.selnotia.biff.Evaluation, com.selnotia.sheet.CellAnchor {
}
