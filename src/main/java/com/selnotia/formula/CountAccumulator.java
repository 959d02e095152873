package com.selnotia.formula;

/**
 * Base for aggregators whose result is a count kept by the subclasses.
 */
abstract class CountAccumulator extends Aggregator {
    int count;

    /**
     * Must run before each aggregation because count otherwise carries over.
     */
    @Override
    void reset() {
        count = 0;
    }

    @Override
    void finish(CellRange value) {
        value.setInt(count);
    }
}
