/*
 * Sets √((spreadY − spreadXY²/spreadX) / (n(n − 2))) from the RegressionAccumulator sums, or error
 * code 2 when n ≤ 2 leaves no positive divisor.
 */
package com.selnotia.formula;

class SteyxFunction extends RegressionAccumulator {
    @Override
    void finish(CellRange result)
    {
        if (!result.isError()) {
            if (count <= 2) {
                result.setError((short) 2);
            } else {
                double num = spreadXY();
                double tmp = (num * num) / spreadX();
                double den = count * (count - 2);
                result.setNumber(Math.sqrt(1.0 / den * (spreadY() - tmp)));
            }
        }
    }
}
