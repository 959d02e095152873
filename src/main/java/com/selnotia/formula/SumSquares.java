/*
 * Adds the square of each value and writes the total; for example, 3 and 4 give 25.
 */
package com.selnotia.formula;

final class SumSquares extends Accumulator {
    double sumSq;

    @Override
    void reset() {
        sumSq = 0;
    }

    @Override
    void add(double x) {
        sumSq += x * x;
    }

    @Override
    void finish(CellRange result) {
        result.setNumber(sumSq);
    }
}
