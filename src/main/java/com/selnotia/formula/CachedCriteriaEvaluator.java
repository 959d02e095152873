package com.selnotia.formula;

import com.selnotia.biff.SheetData;
import com.selnotia.rangeops.RangeCopier;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.MatrixCell;

import java.util.HashMap;

/**
 * A criterion that remembers its result for each cell it tested, when it is a text criterion
 * without operator (cacheable): a cell tested again is not compared again. Loading or clearing the
 * criterion forgets the results.
 */
class CachedCriteriaEvaluator extends CriteriaEvaluator {
    private final HashMap<Long, Boolean> results = new HashMap<>();
    private SheetData resultSheet;

    CachedCriteriaEvaluator(RangeCopier cacheStore, CacheOwner position) {
        super(cacheStore, position);
    }

    @Override
    public void clear() {
        super.clear();
        results.clear();
    }

    @Override
    protected void load(SheetData sheet, MatrixCell value, short argIdx, boolean strict) {
        results.clear();
        super.load(sheet, value, argIdx, strict);
    }

    @Override
    protected boolean matches(int row, int col, SheetData sheet) {
        if (!isCacheable() || getState() == 6) {
            return super.matches(row, col, sheet);
        }
        if (sheet != resultSheet) {
            results.clear();
            resultSheet = sheet;
        }
        Long key = ((long) row << 32) | (col & 0xffffffffL);
        Boolean r = results.get(key);
        if (r == null) {
            r = super.matches(row, col, sheet);
            results.put(key, r);
        }
        return r;
    }
}
