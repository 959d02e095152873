package com.selnotia.formula;

/** COVAR(array1, array2): the population covariance of the pairs; no pair gives error 2. */
class CovarFunction extends RegressionAccumulator {
    @Override
    void finish(CellRange result) {
        if (result.isError()) {
            return;
        }
        if (count <= 0) {
            result.setError(2);
        } else {
            result.setNumber(spreadXY() / ((double) count * count));
        }
    }
}
