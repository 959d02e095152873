package com.selnotia.formula;

/**
 * Variance from the deviations of the values from their mean, with divisor n - degreesOfFreedom,
 * where degreesOfFreedom is 1 or 0.
 */
final class DeviationStat extends Accumulator {
    int degreesOfFreedom;
    boolean takeRoot;
    int count;
    double sum;
    double sumSq;
    /** The values taken, for their deviations from the mean once all are in. */
    double[] values = new double[16];

    DeviationStat(boolean dof1, boolean root) {
        degreesOfFreedom = dof1 ? 1 : 0;
        takeRoot = root;
    }

    @Override
    void reset() {
        count = 0;
        sum = 0;
        sumSq = 0;
    }

    @Override
    void add(double x) {
        if (count == values.length)
            values = java.util.Arrays.copyOf(values, 2 * count);
        values[count++] = x;
        sum += x;
    }

    @Override
    void finish(CellRange result) {
        // variance
        if (count > degreesOfFreedom) // check divide by zero
        {
            // For 2 and 4 with degreesOfFreedom 1: ((2-3)^2 + (4-3)^2)/1 = 2. The spreadsheet's two passes: from running sums,
            // (n·Σx² − (Σx)²)/(n(n − 1)) lost the last digits, and more for values far from zero (VAR of 1.1, 1.2, 1.3 was
            // 0.010000000000001). The mean is taken from the first value, so that values all alike deviate by nothing.
            double mean = 0;
            for (int i = 0; i < count; i++)
                mean += values[i] - values[0];
            mean = values[0] + mean / count;
            sumSq = 0;
            for (int i = 0; i < count; i++)
                sumSq += (values[i] - mean) * (values[i] - mean);
            result.setNumber(sumSq / (count - degreesOfFreedom));

            // standard deviation
            if (!takeRoot) {
                result.number = Math.sqrt(result.number);
            }
        } else {
            result.setError((short) 2);
        }
    }
}
