package com.selnotia.formula;

/** MINA: the smallest value, 0 when there is none. */
class MinaFunction extends ValueStatistic {
    @Override
    void store(CellRange result) {
        result.setNumber(count > 0 ? min : 0.0);
    }
}
