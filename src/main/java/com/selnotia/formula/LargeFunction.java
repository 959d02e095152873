package com.selnotia.formula;

import com.selnotia.util.MatrixCell;

/**
 * LARGE(array, k): the k-th largest number of the array. A k below 1 or above the count of numbers
 * gives error 6; a fractional k is rounded up.
 */
class LargeFunction {

    /** True to take the k-th smallest number instead. */
    boolean ascending() {
        return false;
    }

    void evaluate(FormulaInterpreter interpreter, CellRange[] args, int index) {
        CellRange array = args[index];
        CellRange k = args[index + 1];
        if (!k.evaluate(interpreter)) {
            array.copyCellFrom(k);
            return;
        }
        if (interpreter.listAccumulator == null) {
            interpreter.listAccumulator = new ListAccumulator();
        }
        ListAccumulator list = (ListAccumulator) interpreter.listAccumulator;
        list.evaluateRange(interpreter, args, index, 1);
        if (array.isError()) {
            return;
        }
        int count = list.index;
        double rank = Math.ceil(k.number);
        if (rank < 1 || rank > count) {
            array.setError(6);
            return;
        }
        MatrixCell[] values = array.defaultValues.getRow(0);
        BaseFunction.sortCells(values, count, !ascending());
        array.setNumber(values[(int) rank - 1].number);
    }
}
