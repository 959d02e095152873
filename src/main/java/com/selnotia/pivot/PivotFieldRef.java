package com.selnotia.pivot;

/**
 * A field as a pivot table axis lists it: by its index among the table's fields, -2 for the data
 * slot.
 */
public interface PivotFieldRef {

    int getFieldIndex();
}
