package com.selnotia.formula;

/**
 * SKEW: n / ((n-1)(n-2)) times the sum of the cubed standardized values. Fewer than three numbers,
 * or numbers that are all equal, give error 2.
 */
class SkewFunction extends MomentAccumulator {

    SkewFunction() {
        super(3);
    }

    @Override
    double moment(double n, double mean, double deviation) {
        return n / ((n - 1) * (n - 2)) * standardizedSum(mean, deviation, 3);
    }
}
