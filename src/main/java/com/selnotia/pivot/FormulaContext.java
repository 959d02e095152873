package com.selnotia.pivot;

import java.util.ArrayList;

/**
 * What a pivot formula may refer to while it is parsed, and the operands it was found to refer
 * to.
 */
public class FormulaContext {
    private final SheetData cache;
    private final boolean items;
    private final ArrayList<FormulaPart> parts = new ArrayList<FormulaPart>();
    private boolean fieldNames = true;
    private boolean arrays;
    private boolean external;

    /**
     * A context over the fields of a cache; with items, names of items are looked up as well as
     * names of fields.
     */
    public FormulaContext(SheetData cache, boolean items) {
        this.cache = cache;
        this.items = items;
    }

    public SheetData getCache() {
        return this.cache;
    }

    public boolean allowsItems() {
        return this.items;
    }

    public void clear() {
        this.parts.clear();
        this.fieldNames = true;
        this.arrays = false;
        this.external = false;
    }

    /**
     * Whether plain names refer to fields of the cache.
     */
    public void setFieldNames(boolean fieldNames) {
        this.fieldNames = fieldNames;
    }

    public boolean hasFieldNames() {
        return this.fieldNames;
    }

    public void setArrays(boolean arrays) {
        this.arrays = arrays;
    }

    public boolean allowsArrays() {
        return this.arrays;
    }

    public void setExternal(boolean external) {
        this.external = external;
    }

    public boolean allowsExternal() {
        return this.external;
    }

    public void addPart(FormulaPart part) {
        this.parts.add(part);
    }

    public FormulaPart[] toParts() {
        return this.parts.toArray(new FormulaPart[this.parts.size()]);
    }
}
