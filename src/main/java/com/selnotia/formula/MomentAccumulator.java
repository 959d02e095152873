package com.selnotia.formula;

/**
 * Keeps the numbers it is given, so that the mean and the standard deviation are known before the
 * higher moments are summed. The base of SKEW and KURT.
 */
abstract class MomentAccumulator extends Accumulator {
    double[] values = new double[16];
    int count;
    /** The fewest numbers the statistic is defined for. */
    private final int minCount;

    MomentAccumulator(int minCount) {
        this.minCount = minCount;
    }

    /** The statistic of n numbers from their mean and sample standard deviation (not 0). */
    abstract double moment(double n, double mean, double deviation);

    public void evaluate(FormulaInterpreter interpreter, CellRange[] args, int index, int argCount) {
        interpreter.collectNumbers(this, argCount, index);
    }

    @Override
    void reset() {
        count = 0;
    }

    @Override
    void add(double value) {
        if (count == values.length) {
            double[] grown = new double[count * 2];
            System.arraycopy(values, 0, grown, 0, count);
            values = grown;
        }
        values[count++] = value;
    }

    final double mean() {
        double sum = 0.0;
        for (int i = 0; i < count; i++) {
            sum += values[i];
        }
        return sum / count;
    }

    /** The sample standard deviation around the given mean. */
    final double sampleDeviation(double mean) {
        double sum = 0.0;
        for (int i = 0; i < count; i++) {
            double d = values[i] - mean;
            sum += d * d;
        }
        return Math.sqrt(sum / (count - 1));
    }

    /** The sum of the standardized values raised to the given power. */
    final double standardizedSum(double mean, double deviation, int power) {
        double sum = 0.0;
        for (int i = 0; i < count; i++) {
            sum += Math.pow((values[i] - mean) / deviation, power);
        }
        return sum;
    }

    /** Fewer than minCount numbers, or numbers that are all equal, give error 2. */
    @Override
    void finish(CellRange result) {
        if (result.isError()) {
            return;
        }
        if (count < minCount) {
            result.setError(2);
            return;
        }
        // The moments do not move with the values, which are taken from the first: the mean of values far
        // from zero is then exact enough, and values all alike deviate by nothing (SKEW(0.7,0.7,0.7) was 2.449)
        double first = values[0];
        for (int i = 0; i < count; i++) {
            values[i] -= first;
        }
        double mean = mean();
        double deviation = sampleDeviation(mean);
        if (deviation == 0.0) {
            result.setError(2);
            return;
        }
        result.setNumber(moment(count, mean, deviation));
    }
}
