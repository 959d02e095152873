package com.selnotia.pivot;

/**
 * One line of a pivot table axis as its files list it.
 */
public interface PivotAxisItem {

    /**
     * 0 for items, 1 for the automatic subtotal, 2 to 12 for the subtotal of a function (sum,
     * countA, avg, max, min, product, count, stdDev, stdDevP, var, varP), 13 for the grand total and
     * 14 for a blank line.
     */
    short getItemType();

    /**
     * How many leading fields the line shares with the line before it; their items are not listed
     * again.
     */
    int getRepeatCount();

    /**
     * The index of the line's data item among the table's data items.
     */
    int getIndex();

    /**
     * The index of the line's item in the field at the given position of the axis (for the data
     * slot, of the data item), or -1 when the line has none there. field is the axis field the
     * caller reads the line for when the line does not know its axis.
     */
    int getValue(int position, PivotFieldRef field);
}
