package com.selnotia.chart.ref;

import com.selnotia.core.BookException;

/**
 * One area of a pivot table (row, column, page or data) as its callers see it: the fields placed in
 * it, in order.
 */
public interface PivotFieldRange {

    void addField(SeriesSource field) throws BookException;

    /**
     * Adds a field the pivot API hands back: every such field is the field handle of a field of
     * the table.
     */
    default void addField(com.selnotia.biff.pivot.PivotField field) throws BookException {
        addField((SeriesSource) field);
    }

    SeriesSource getField(int index) throws BookException;

    int getFieldCount();
}
