package com.selnotia.formula;

/** AVERAGEA: the mean of all values; no value at all gives error 2. */
class AverageaFunction extends ValueStatistic {
    @Override
    void store(CellRange result) {
        if (count == 0) {
            result.setError(2);
        } else {
            result.setNumber(sum / count);
        }
    }
}
