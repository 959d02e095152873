package com.selnotia.formula;

class IntervalEstimateFunction extends RegressionAccumulator {
    @Override
    void result(CellRange value) {
        if (value.hasError()) {
            return;
        }
        // With no data points, error code 2 replaces division by zero.
        if (count <= 0) {
            value.setError((short) 2);
        } else {
            value.setDouble((sumY - ((sumX * sumXY) / count)) / count);
        }
    }
}
