package com.selnotia.formula;

/**
 * KURT: n(n+1) / ((n-1)(n-2)(n-3)) times the sum of the standardized values to the fourth power,
 * less 3(n-1)² / ((n-2)(n-3)). Fewer than four numbers, or numbers that are all equal, give
 * error 2.
 */
class KurtFunction extends MomentAccumulator {

    @Override
    void finish(CellRange result) {
        if (result.isError()) {
            return;
        }
        if (count < 4) {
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
        result.setNumber(n * (n + 1) / ((n - 1) * (n - 2) * (n - 3)) * standardizedSum(mean, deviation, 4)
                - 3 * (n - 1) * (n - 1) / ((n - 2) * (n - 3)));
    }
}
