package com.selnotia.biff;

import com.selnotia.pivot.SheetData;
import com.selnotia.util.XlsException;

/**
 * The source of a pivot cache: a range of cells or a database query. applyTo feeds the source's
 * rows into the cache, a row of column names first.
 */
public interface FormatApplier {

    void applyTo(SheetData cache) throws XlsException;

    /**
     * Drops what the source read for the last refresh.
     */
    void reset();
}
