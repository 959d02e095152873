package com.selnotia.formula;

import com.selnotia.util.CacheOwner;
import com.selnotia.util.MatrixCell;

/**
 * GCD or LCM of all numbers of the arguments, each taken without its fraction. A negative number
 * gives error 6, a value that is no number error 3; the LCM of a set with a 0 is 0.
 */
class RangeCollector extends Aggregator {
    private final boolean gcd;
    private double result;
    private int error;
    private boolean any;

    RangeCollector(boolean gcd) {
        this.gcd = gcd;
    }

    @Override
    void reset() {
        result = gcd ? 0 : 1;
        error = 0;
        any = false;
    }

    private void take(double value) {
        if (value < 0) {
            if (error == 0) {
                error = 6;
            }
            return;
        }
        double v = Math.floor(value);
        any = true;
        if (gcd) {
            result = gcd(result, v);
        } else {
            result = result == 0 || v == 0 ? 0 : result / gcd(result, v) * v;
        }
    }

    private static double gcd(double a, double b) {
        while (b != 0) {
            double t = a % b;
            a = b;
            b = t;
        }
        return a;
    }

    @Override
    void accumulate(FormulaInterpreter interpreter, CellRange operand) {
        if (operand.evaluate(interpreter)) {
            take(operand.number);
        } else if (error == 0) {
            error = operand.isError() ? operand.getErrorCode() : 3;
        }
    }

    @Override
    void accumulate(CacheOwner owner, MatrixCell value) {
        if (value.isNumber()) {
            take(value.number);
        } else if (value.isText() || value.isBoolean()) {
            if (error == 0) {
                error = 3;
            }
        }
    }

    @Override
    void finish(CellRange target) {
        if (target.isError()) {
            return;
        }
        if (error != 0) {
            target.setError(error);
        } else if (!any) {
            target.setError(3);
        } else {
            target.setNumber(result);
        }
    }
}
