package com.selnotia.pivot;

import com.selnotia.chart.ref.AbstractDrawingObject;
import com.selnotia.core.BookException;
import com.selnotia.sheet.pivot.PivotGroup;

/**
 * The row or the column axis of a pivot table as its files list it: the fields laid out on it, in
 * order (the data slot among them), and the lines the table shows along it, each giving the items
 * of those fields it stands for.
 */
public interface PivotAxis {

    /**
     * Adds a field, or the data slot, after the ones the axis has.
     */
    void add(AbstractDrawingObject field) throws BookException;

    /**
     * The number of fields on the axis.
     */
    int size();

    AbstractDrawingObject get(int position);

    /**
     * The number of fields on the axis, as the writers count them.
     */
    int getCount();

    PivotFieldRef getField(int position);

    /**
     * Adds a line of the given item type (0 items, 1 to 12 subtotals, 13 grand total, 14 blank)
     * after the axis's lines, to be filled with its items.
     */
    PivotGroup getOrCreateItem(short type);

    /**
     * The number of lines of the axis.
     */
    int getItemCount();

    PivotAxisItem getItem(int index);
}
