package com.selnotia.pivot;

import com.selnotia.chart.ref.CacheField;

/**
 * A field, or an item of a field, that a pivot formula names, as binary cache records list them
 * beside the compiled formula: the field's index in the cache and, for an item, the item's index
 * in the field.
 */
public class PivotItemRef {
    private int field = -1;
    private int item = -1;
    private boolean paired;

    public PivotItemRef() {
    }

    public int getField() {
        return this.field;
    }

    public void setField(int field) {
        this.field = field;
    }

    public int getItem() {
        return this.item;
    }

    public void setItem(int item) {
        this.item = item;
    }

    /**
     * Whether the reference names an item of the field rather than the whole field.
     */
    public boolean isPaired() {
        return this.paired;
    }

    public void setPaired(boolean paired) {
        this.paired = paired;
    }

    /**
     * The operand the reference stands for in the given cache.
     */
    public FormulaPart toPart(SheetData cache) {
        CacheField cacheField = cache.getField(this.field);
        return new FormulaPart(cacheField, this.paired ? cacheField.getLoadedValue(this.item) : null);
    }

    /**
     * The reference as formula text: the field's name, with the item in brackets when it names
     * one.
     */
    public String toText(SheetData cache) {
        CacheField cacheField = cache.getField(this.field);
        String text = cacheField.getName().toString();
        if (this.paired)
            text += "[" + cacheField.getLoadedValue(this.item).getString() + "]";
        return text;
    }
}
