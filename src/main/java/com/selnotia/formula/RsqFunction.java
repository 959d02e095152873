package com.selnotia.formula;

/** RSQ(known_y's, known_x's): the square of the correlation coefficient. */
class RsqFunction extends RegressionAccumulator {
    @Override
    void finish(CellRange result) {
        super.finish(result);
        if (result.isNumber()) {
            result.number *= result.number;
        }
    }
}
