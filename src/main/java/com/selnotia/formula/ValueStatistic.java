package com.selnotia.formula;

import com.selnotia.util.CacheOwner;
import com.selnotia.util.MatrixCell;

/**
 * Count, sum, minimum and maximum of all values, as the A-suffixed functions take them: in cells and
 * arrays a text counts as 0 and a boolean as 0 or 1, empty cells are skipped; a direct text must
 * hold a number. The first error met is kept and becomes the result.
 */
abstract class ValueStatistic extends Aggregator {
    int count;
    double sum;
    double min;
    double max;
    int error;

    public void evaluate(FormulaInterpreter interpreter, CellRange[] args, int index, int argCount) {
        interpreter.collectValues(this, argCount, index, false);
    }

    @Override
    void reset() {
        count = 0;
        sum = 0.0;
        min = Double.MAX_VALUE;
        max = -Double.MAX_VALUE;
        error = 0;
    }

    final void take(double value) {
        count++;
        sum += value;
        if (value < min) {
            min = value;
        }
        if (value > max) {
            max = value;
        }
    }

    @Override
    void accumulate(FormulaInterpreter interpreter, CellRange operand) {
        if (operand.isEmpty()) {
            return;
        }
        if (operand.isError()) {
            if (error == 0) {
                error = operand.getErrorCode();
            }
        } else if (operand.evaluate(interpreter)) {
            take(operand.number);
        } else if (error == 0) {
            error = operand.isError() ? operand.getErrorCode() : 3;
        }
    }

    @Override
    void accumulate(CacheOwner owner, MatrixCell value) {
        if (value.isNumber() || value.isBoolean()) {
            take(value.isNumber() ? value.number : value.number != 0.0 ? 1.0 : 0.0);
        } else if (value.isText()) {
            take(0.0);
        } else if (value.isError() && error == 0) {
            error = value.getErrorCode();
        }
    }

    @Override
    final void finish(CellRange result) {
        if (result.isError()) {
            return;
        }
        if (error != 0) {
            result.setError(error);
        } else {
            store(result);
        }
    }

    abstract void store(CellRange result);
}
