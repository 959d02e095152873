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

    @Override
    void reset() {
        count = 0;
        sum = 0.0;
        sumSquares = 0.0;
    }

    @Override
    void add(double value) {
        sum += value;
        sumSquares += value * value;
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
        // When sampleMode is true, the stdDev already in the field is used.
        if (!sampleMode) {
            stdDev = Math.sqrt((((double) count) * sumSquares - (sum * sum)) / (((double) count) * (((double) count) - 1.0d)));
        }
        // 1 − Φ((mean − hypothesizedMean)/(stdDev/√n)).
        cell.setNumber(1.0d - NormalDistribution.cdf((mean - hypothesizedMean) / (stdDev / Math.sqrt((double) count))));
    }
}
