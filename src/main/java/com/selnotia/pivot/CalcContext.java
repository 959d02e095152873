package com.selnotia.pivot;

import com.selnotia.core.BookException;

/**
 * The recalculation of one pivot table, as a commit runs it. Tables that share a cache hand it on
 * through resolveData.
 */
public class CalcContext implements PendingCommit.CommitAction {
    private final SheetImpl table;

    CalcContext(SheetImpl table) {
        this.table = table;
    }

    public SheetImpl getTable() {
        return this.table;
    }

    /**
     * Recalculates the table and writes it to its sheet.
     */
    public void perform() throws BookException {
        this.table.perform();
    }

    /**
     * The cache this context's table takes when it shares the cache of the source context's
     * table; the cache is reloaded with the table on its next recalculation.
     */
    public SheetData resolveData(CalcContext source, SheetData data) {
        SheetData shared = data != null ? data : source.getTable().getCache();
        this.table.markAllDirty();
        return shared;
    }
}
