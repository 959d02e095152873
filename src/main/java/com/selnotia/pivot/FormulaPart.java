package com.selnotia.pivot;

import com.selnotia.chart.ref.CacheField;
import com.selnotia.chart.ref.FormulaValue;

/**
 * One operand of a pivot formula: a constant, a field of the cache, or an item of a field.
 */
public class FormulaPart {
    private final CacheField field;
    private final FormulaValue item;
    private final double constant;

    /**
     * A reference to a field, or to one of its items when item is given.
     */
    public FormulaPart(CacheField field, FormulaValue item) {
        this.field = field;
        this.item = item;
        this.constant = Double.NaN;
    }

    public FormulaPart(double constant) {
        this.field = null;
        this.item = null;
        this.constant = constant;
    }

    public boolean isConstant() {
        return this.field == null;
    }

    public CacheField getField() {
        return this.field;
    }

    /**
     * The item the part names, or null for a whole field.
     */
    public FormulaValue getItem() {
        return this.item;
    }

    public boolean isItemRef() {
        return this.item != null;
    }

    public double getConstant() {
        return this.constant;
    }

    /**
     * The index of the field of an item reference among the fields of the cache.
     */
    public int getPivotIndex() {
        return this.field != null ? this.field.getLegacyNewIndex() : -1;
    }

    /**
     * The index of the item named, or -1 for a whole field.
     */
    public int getItemIndex() {
        return this.item != null ? this.item.getIndex() : -1;
    }
}
