package com.selnotia.pivot;

/**
 * One reference of a pivot area: a field, and the indexes of the items of it the area covers.
 */
public interface PivotAreaReference {

    /**
     * The field's index in the cache, negative for the data field.
     */
    int getField();

    int getCount();

    void setCount(int count);

    boolean isSelected();

    /**
     * The index of the i-th item covered.
     */
    int getValue(int i);

    void addValue(int index);
}
