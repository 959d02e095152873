package com.selnotia.formula;

/**
 * Variance from running sums with divisor n(n - degreesOfFreedom), where degreesOfFreedom is 1 or
 * 0.
 */
final class DeviationStat extends Accumulator {
    int degreesOfFreedom;
    boolean takeRoot;
    int count;
    double sum;
    double sumSq;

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
        sum += x;
        sumSq += x * x;
        count++;
    }

    @Override
    void finish(CellRange result) {
        // variance
        if (count > degreesOfFreedom) // check divide by zero
        {
            // For 2 and 4 with degreesOfFreedom 1: (2*20 - 36)/(2*1) = 2.
            result.setNumber((count * sumSq - sum * sum) / (((double) count) * (count - degreesOfFreedom)));

            // standard deviation
            if (!takeRoot) {
                result.number = Math.sqrt(result.number);
            }
        } else {
            result.setError((short) 2);
        }
    }
}
