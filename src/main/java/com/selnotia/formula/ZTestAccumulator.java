package com.selnotia.formula;

// one-tailed z-test probability
class ZTestAccumulator extends Accumulator {
    int count;
    double sum;
    double sumSquares;
    double stdDev;
    boolean sampleMode;
    NormalDistribution normal;
    double hypothesizedMean;
    /** The values, for their sample standard deviation from the mean, as STDEV takes it. */
    final DeviationStat deviations = new DeviationStat(true, false);

    @Override
    void reset() {
        count = 0;
        sum = 0.0;
        sumSquares = 0.0;
        deviations.reset();
    }

    @Override
    void add(double value) {
        sum += value;
        sumSquares += value * value;
        deviations.add(value);
        count++;
    }

    @Override
    void finish(CellRange cell) {
        // No values gives error code 2. When sampleMode is false, one value also does, because the
        // deviation below divides by n(n − 1).
        if (cell.isError() || count <= 0 || (!sampleMode && count <= 1)) {
            if (!cell.isError()) {
                cell.setError((short) 2);
                return;
            }
            return;
        }
        double mean = sum / ((double) count);
        // When sampleMode is true, the stdDev already in the field is used. Otherwise it is STDEV's
        // ((n·Σx² − (Σx)²)/(n(n − 1)) from running sums lost the digits of values far from zero).
        if (!sampleMode) {
            deviations.finish(cell);
            stdDev = cell.number;
        }
        // 1 − Φ((mean − hypothesizedMean)/(stdDev/√n)).
        cell.setNumber(1.0d - NormalDistribution.cdf((mean - hypothesizedMean) / (stdDev / Math.sqrt((double) count))));
    }
}
