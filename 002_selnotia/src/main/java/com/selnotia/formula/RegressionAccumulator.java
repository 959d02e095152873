package com.selnotia.formula;

/**
 * Running sums of a linear regression of y on x. The first array holds the y values and the second
 * the x values, as in CORREL, PEARSON, SLOPE, INTERCEPT and STEYX. Its own result is the correlation
 * coefficient.
 */
class RegressionAccumulator extends PairAccumulator {
    int count;
    double sumX;
    double sumY;
    double sumXY;
    double sumXSq;
    double sumYSq;

    @Override
    void reset() {
        count = 0;
        sumX = 0.0;
        sumY = 0.0;
        sumXY = 0.0;
        sumXSq = 0.0;
        sumYSq = 0.0;
    }

    @Override
    void add(double y, double x) {
        count++;
        sumX += x;
        sumY += y;
        sumXY += x * y;
        sumXSq += x * x;
        sumYSq += y * y;
    }

    /** n·Σx² − (Σx)², zero when all x are equal. */
    final double spreadX() {
        return count * sumXSq - sumX * sumX;
    }

    /** n·Σy² − (Σy)². */
    final double spreadY() {
        return count * sumYSq - sumY * sumY;
    }

    /** n·Σxy − Σx·Σy. */
    final double spreadXY() {
        return count * sumXY - sumX * sumY;
    }

    @Override
    void finish(CellRange result) {
        if (result.isError()) {
            return;
        }
        double den = spreadX() * spreadY();
        if (count <= 0 || den <= 0.0) {
            result.setError(2);
        } else {
            result.setNumber(spreadXY() / Math.sqrt(den));
        }
    }
}
