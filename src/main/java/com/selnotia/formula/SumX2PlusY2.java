/*
 * Adds x² + y² for each pair, and writes the total unless the result already holds an error; for
 * example, (3, 1) gives 10.
 */
package com.selnotia.formula;

class SumX2PlusY2 extends PairAccumulator {
    double sum;

    @Override
    void reset() {
        sum = 0.0;
    }

    @Override
    void add(double x, double y) {
        sum += x * x + y * y;
    }

    @Override
    void finish(CellRange result) {
        if (!result.isError()) {
            result.setNumber(sum);
        }
    }
}
