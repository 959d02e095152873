package com.selnotia.formula;

/**
 * HARMEAN: the count divided by the sum of the reciprocals. A number that is not positive, or no
 * number at all, gives error 6.
 */
class HarmeanFunction extends Accumulator {
    int count;
    double sumInverse;
    boolean invalid;

    public void evaluate(FormulaInterpreter interpreter, CellRange[] args, int index, int argCount) {
        interpreter.collectNumbers(this, argCount, index);
    }

    @Override
    void reset() {
        count = 0;
        sumInverse = 0.0;
        invalid = false;
    }

    @Override
    void add(double value) {
        if (value <= 0.0) {
            invalid = true;
        } else {
            sumInverse += 1.0 / value;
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
            result.setNumber(count / sumInverse);
        }
    }
}
