package com.selnotia.formula;

/**
 * GEOMEAN: the n-th root of the product of the numbers, computed through the mean of their
 * logarithms. A number that is not positive, or no number at all, gives error 6. The base of
 * HARMEAN, which sums other terms of the numbers and takes another mean of them.
 */
class GeomeanFunction extends Accumulator {
    int count;
    double sumLog;
    boolean invalid;

    public void evaluate(FormulaInterpreter interpreter, CellRange[] args, int index, int argCount) {
        interpreter.collectNumbers(this, argCount, index);
    }

    /** The term of a positive number that is summed. */
    double term(double value) {
        return Math.log(value);
    }

    /** The mean of count numbers from the sum of their terms. */
    double mean(double sum) {
        return Math.exp(sum / count);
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
            sumLog += term(value);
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
            result.setNumber(mean(sumLog));
        }
    }
}
