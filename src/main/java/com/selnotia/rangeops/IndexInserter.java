package com.selnotia.rangeops;

import com.selnotia.util.XlsException;

/**
 * Receives the rows matched by a filter.
 */
public interface IndexInserter {

    /**
     * Insert the given rows.
     *
     * @param count the number of rows.
     * @param numbers an array of row indices.
     */
    void insertRows(int count, int[] numbers) throws
        XlsException;
}
