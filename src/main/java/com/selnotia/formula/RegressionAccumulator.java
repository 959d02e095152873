package com.selnotia.formula;

/**
 * The pairs of a linear regression of y on x, their sums and spreads. The first array holds the y
 * values and the second the x values, as in CORREL, PEARSON, SLOPE, INTERCEPT and STEYX. Its own
 * result is the correlation coefficient.
 */
class RegressionAccumulator extends PairAccumulator {
    int count;
    double sumX;
    double sumY;
    /** The pairs taken, x at even places and y at odd, for their deviations from the means. */
    double[] pairs = new double[32];

    @Override
    void reset() {
        count = 0;
        sumX = 0.0;
        sumY = 0.0;
    }

    @Override
    void add(double y, double x) {
        if (2 * count == pairs.length)
            pairs = java.util.Arrays.copyOf(pairs, 2 * pairs.length);
        pairs[2 * count] = x;
        pairs[2 * count + 1] = y;
        count++;
        sumX += x;
        sumY += y;
    }

    /** n·Σ(x − x̄)², zero when all x are equal. */
    final double spreadX() {
        return spread(0, 0);
    }

    /** n·Σ(y − ȳ)². */
    final double spreadY() {
        return spread(1, 1);
    }

    /** n·Σ(x − x̄)(y − ȳ). */
    final double spreadXY() {
        return spread(0, 1);
    }

    /**
     * n·Σ of the products of the deviations of x (0) or y (1) from their means, as the spreadsheet
     * takes them: n·Σxy − Σx·Σy from running sums lost the last digits (COVAR of 1.1, 1.2, 1.3 and
     * 2.2, 2.4, 2.6 was 0.0133333333333346). A mean is taken from the first value, so that values all
     * alike deviate by nothing.
     */
    private double spread(int a, int b) {
        double meanA = 0, meanB = 0, sum = 0;
        for (int i = 0; i < count; i++) {
            meanA += pairs[2 * i + a] - pairs[a];
            meanB += pairs[2 * i + b] - pairs[b];
        }
        meanA = pairs[a] + meanA / count;
        meanB = pairs[b] + meanB / count;
        for (int i = 0; i < count; i++)
            sum += (pairs[2 * i + a] - meanA) * (pairs[2 * i + b] - meanB);
        return count * sum;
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
