package com.selnotia.chart.ref;

/**
 * The values of a field's records held back while the field loads, so that a field of many
 * distinct values does not make a value object for each record at once. Resolving the group adds
 * its values to the field in record order.
 */
public abstract class CacheGroup implements Cloneable {
    private int startIndex;

    /**
     * The record the group's first value belongs to.
     */
    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int index) {
        startIndex = index;
    }

    /**
     * Adds a record without a value.
     */
    public abstract void addBlank();

    /**
     * The number of records the group holds.
     */
    public abstract int size();

    /**
     * The value of the record at index, as a value of its own.
     */
    public abstract FormulaValue valueAt(int index);

    /**
     * Sets the field's type flags for the values the group holds.
     */
    public abstract void applyTo(CacheField field);

    /**
     * Adds the held values to the field in record order; all is ignored, since the group always
     * resolves in full. True when nothing is left held.
     */
    public abstract boolean resolve(CacheField field, boolean all);

    /**
     * Frees the room the group keeps for values still to come.
     */
    public abstract void flush();

    public CacheGroup clone(com.selnotia.util.CopyInfo copyInfo) {
        try {
            return (CacheGroup) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
