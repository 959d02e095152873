package com.selnotia.formula;

/**
 * The calculation running in a workbook: while one runs, its interpreter evaluates the formulas
 * met on the way (such as formula criteria) on top of its stack; while none runs, hasInterpreter
 * is false and they are evaluated by the book's calculator.
 */
public class CalcRef {
    public boolean hasInterpreter;
    public FormulaInterpreter interpreter;

}
