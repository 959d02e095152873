package com.selnotia.chart.ref;

import com.selnotia.core.BookException;

/**
 * One area of a pivot table (row, column, page or data) as its callers see it: the fields placed in
 * it, in order.
 */
public interface PivotFieldRange {

    void addField(SeriesSource field) throws BookException;

    SeriesSource getField(int index) throws BookException;

    int getFieldCount();
}
