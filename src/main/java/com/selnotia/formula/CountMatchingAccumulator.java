package com.selnotia.formula;

import com.selnotia.util.CacheOwner;
import com.selnotia.util.MatrixCell;

/**
 * Counts the ranges that evaluate to true and the values that are numbers
 * 
 * 
 */
class CountMatchingAccumulator extends CountAccumulator {
    /**
     * A range counts only when it evaluates to true.
     */
    @Override
    void accumulate(FormulaInterpreter interpreter, CellRange range) {
        if (range.evaluate(interpreter)) {
            ++count;
        }
    }

    /**
     * Single values count only when numeric; text and booleans are skipped.
     */
    @Override
    void accumulate(CacheOwner owner, MatrixCell ptr) {
        if (ptr.isNumber()) {
            ++count;
        }
    }
}
