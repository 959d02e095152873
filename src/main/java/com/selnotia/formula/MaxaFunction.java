package com.selnotia.formula;

/** MAXA: the largest value, 0 when there is none. */
class MaxaFunction extends ValueStatistic {
    @Override
    void store(CellRange result) {
        result.setNumber(count > 0 ? max : 0.0);
    }
}
