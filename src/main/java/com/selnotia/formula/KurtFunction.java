package com.selnotia.formula;

/**
 * KURT: n(n+1) / ((n-1)(n-2)(n-3)) times the sum of the standardized values to the fourth power,
 * less 3(n-1)² / ((n-2)(n-3)). Fewer than four numbers, or numbers that are all equal, give
 * error 2.
 */
class KurtFunction extends MomentAccumulator {

    KurtFunction() {
        super(4);
    }

    @Override
    double moment(double n, double mean, double deviation) {
        return n * (n + 1) / ((n - 1) * (n - 2) * (n - 3)) * standardizedSum(mean, deviation, 4)
                - 3 * (n - 1) * (n - 1) / ((n - 2) * (n - 3));
    }
}
