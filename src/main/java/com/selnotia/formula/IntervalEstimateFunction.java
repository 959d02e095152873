package com.selnotia.formula;

class IntervalEstimateFunction extends RegressionAccumulator {
    @Override
    void finish(CellRange value) {
        if (value.isError()) {
            return;
        }
        // With no data points, or all x equal, error code 2 replaces division by zero.
        if (count <= 0 || spreadX() == 0.0) {
            value.setError((short) 2);
        } else {
            value.setNumber((sumY - spreadXY() / spreadX() * sumX) / count);
        }
    }
}
