/*
 * Adds (x − y)² for each pair, and writes the total unless the result already holds an error; for
 * example, (3, 1) gives 4.
 */
package com.selnotia.formula;

class SumXMinusY2Squared extends PairAccumulator {
    double sum;

    @Override
    void reset() {
        sum = 0.0;
    }

    @Override
    void add(double x, double y) {
        sum += ((x - y) * (x - y));
    }

    @Override
    void finish(CellRange result) {
        if (!result.isError()) {
            result.setNumber(sum);
        }
    }
}
