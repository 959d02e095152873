/*
 * Raises the inherited count once per range, and once per matrix cell only when that cell holds
 * something.
 */
package com.selnotia.formula;

import com.selnotia.util.CacheOwner;
import com.selnotia.util.MatrixCell;

/**
 * Counts the number of non-blanks
 * 
 * 
 */
public class CountNonBlankAccumulator extends CountAccumulator {
    @Override
    void accumulate(FormulaInterpreter interpreter, CellRange range) {
        ++count;
    }

    @Override
    void accumulate(CacheOwner owner, MatrixCell ptr) {
        // Text of length zero counts as blank here.
        if ((!ptr.isEmpty())
                && (!(ptr.isText()) || (ptr.text.length() != 0))) {
            ++count;
        }
    }
}
