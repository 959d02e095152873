package com.selnotia.formula;

/** SLOPE(known_y's, known_x's): the slope of the regression line; all x equal gives error 2. */
class SlopeFunction extends RegressionAccumulator {
    @Override
    void finish(CellRange result) {
        if (result.isError()) {
            return;
        }
        if (count <= 0 || spreadX() == 0.0) {
            result.setError(2);
        } else {
            result.setNumber(spreadXY() / spreadX());
        }
    }
}
