package com.selnotia.formula;

import com.selnotia.util.Matrix;
import com.selnotia.util.MatrixCell;

/**
 * Walks two arrays of the same size side by side and takes the pairs in which both values are
 * numbers. The result is written into the first array's slot.
 */
abstract class PairAccumulator {

    abstract void reset();

    abstract void add(double x, double y);

    abstract void finish(CellRange result);

    /**
     * The arrays are args[index] and args[index + 1]. Arrays of different sizes give error 7, and the
     * first error value met in either array becomes the result.
     */
    void evaluate(FormulaInterpreter interpreter, CellRange[] args, int index) {
        CellRange first = args[index];
        CellRange second = args[index + 1];
        reset();
        if (first.isError() || !first.writeToSheet()) {
            return;
        }
        if (second.isError() || !second.writeToSheet()) {
            first.copyCellFrom(second);
            return;
        }
        Matrix xs = first.defaultValues;
        Matrix ys = second.defaultValues;
        int rows = xs.getRowCount();
        int cols = xs.getColumnCount();
        int count = rows * cols;
        if (count != ys.getRowCount() * ys.getColumnCount()) {
            first.setError(7);
            return;
        }
        int yCols = ys.getColumnCount();
        for (int k = 0; k < count; k++) {
            MatrixCell x = xs.get(k / cols, k % cols);
            MatrixCell y = ys.get(k / yCols, k % yCols);
            if (x.isError() || y.isError()) {
                first.setError(x.isError() ? x.getErrorCode() : y.getErrorCode());
                return;
            }
            if (x.isNumber() && y.isNumber()) {
                add(x.number, y.number);
            }
        }
        finish(first);
    }
}
