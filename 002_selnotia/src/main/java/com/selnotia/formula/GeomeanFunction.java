package com.selnotia.formula;

/**
 * GEOMEAN: the n-th root of the product of the numbers, computed through the mean of their
 * logarithms. A number that is not positive, or no number at all, gives error 6.
 */
class GeomeanFunction extends Accumulator {
    int count;
    double sumLog;
    boolean invalid;

    public void evaluate(FormulaInterpreter interpreter, CellRange[] args, int index, int argCount) {
        interpreter.collectNumbers(this, argCount, index);
    }

    @Override
    void reset() {
        count = 0;
        sumLog = 0.0;
        invalid = false;
    }

    @Override
    void add(double value) {
        if (value <= 0.0) {
            invalid = true;
        } else {
            sumLog += Math.log(value);
            count++;
        }
    }

    @Override
    void finish(CellRange result) {
        if (result.isError()) {
            return;
        }
        if (invalid || count == 0) {
            result.setError(6);
        } else {
            result.setNumber(Math.exp(sumLog / count));
        }
    }
}
