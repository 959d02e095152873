/*
 * Raises the inherited count by one for each range passed in, whatever it holds, and for each
 * matrix cell that is not empty.
 */
package com.selnotia.formula;

import com.selnotia.util.CacheOwner;
import com.selnotia.util.MatrixCell;

/**
 * Counts every range and every non-empty value
 *
 */
class CountAllAccumulator extends CountAccumulator {
    @Override
    void accumulate(FormulaInterpreter interpreter, CellRange range) {
        ++count;
    }

    @Override
    void accumulate(CacheOwner owner, MatrixCell ptr) {
        if (!ptr.isEmpty()) {
            ++count;
        }
    }
}
