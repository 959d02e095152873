package com.selnotia.formula;

/**
 * SKEW: n / ((n-1)(n-2)) times the sum of the cubed standardized values. Fewer than three numbers,
 * or numbers that are all equal, give error 2.
 */
class SkewFunction extends MomentAccumulator {

    @Override
    void finish(CellRange result) {
        if (result.isError()) {
            return;
        }
        if (count < 3) {
            result.setError(2);
            return;
        }
        double mean = mean();
        double deviation = sampleDeviation(mean);
        if (deviation == 0.0) {
            result.setError(2);
            return;
        }
        double n = count;
        result.setNumber(n / ((n - 1) * (n - 2)) * standardizedSum(mean, deviation, 3));
    }
}
