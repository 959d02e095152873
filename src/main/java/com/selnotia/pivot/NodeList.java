package com.selnotia.pivot;

import com.selnotia.chart.ref.CacheField;

import java.util.ArrayList;

/**
 * One calculated item of a cache: the fields and items its area names, and its formula. The list
 * stays open for new references until the cache commits its calculated items.
 */
public class NodeList {
    private final SheetData cache;
    private final ArrayList<CacheField> fields = new ArrayList<CacheField>();
    private final ArrayList<CellCursor> cursors = new ArrayList<CellCursor>();
    private FormulaCells.Result result;
    private boolean open = true;

    private NodeList(SheetData cache) {
        this.cache = cache;
    }

    public static NodeList create(SheetData cache) {
        return new NodeList(cache);
    }

    public SheetData getCache() {
        return this.cache;
    }

    public void addField(CacheField field) {
        this.fields.add(field);
    }

    public int getFieldCount() {
        return this.fields.size();
    }

    public CacheField getField(int index) {
        return this.fields.get(index);
    }

    public void reserve(int count) {
        this.cursors.ensureCapacity(count);
    }

    public boolean isOpen() {
        return this.open;
    }

    /**
     * Closes the list; its references are final from now on.
     */
    public void close() {
        this.open = false;
    }

    public void addCursor(CellCursor cursor) {
        this.cursors.add(cursor);
    }

    public int size() {
        return this.cursors.size();
    }

    public Object cursorAt(int index) {
        return this.cursors.get(index);
    }

    public void setResult(FormulaCells.Result result) {
        this.result = result;
    }

    public Object getResult() {
        return this.result;
    }
}
