package com.selnotia.formula;

/**
 * Runs through the tokens of a formula from firstToken for a cell: baseRow and baseColumn are the
 * cell against which relative references resolve.
 */
abstract class BaseEvaluator {
    public FormulaToken firstToken;
    public int baseRow;
    public int baseColumn;

    public final int getRow() {
        return baseRow;
    }

    public final int getColumn() {
        return baseColumn;
    }
}
