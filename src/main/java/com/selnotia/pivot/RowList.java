package com.selnotia.pivot;

import java.util.ArrayList;

/**
 * The calculated items of a cache, in the order they were defined.
 */
public class RowList {
    private final ArrayList<NodeList> rows = new ArrayList<NodeList>();

    /**
     * Walks the calculated items for one table.
     */
    public class Cursor {
        private final SheetImpl table;
        private int index = -1;

        Cursor(SheetImpl table) {
            this.table = table;
        }

        public SheetImpl getTable() {
            return this.table;
        }

        public boolean next() {
            return ++this.index < rows.size();
        }

        public NodeList current() {
            return rows.get(this.index);
        }
    }

    public Cursor newCursor(SheetImpl table) {
        return new Cursor(table);
    }

    public void add(NodeList row) {
        this.rows.add(row);
    }

    public NodeList get(int index) {
        return this.rows.get(index);
    }

    public int size() {
        return this.rows.size();
    }

    /**
     * Unbinds the formulas of the items from their cache, before they are bound again.
     */
    public void clearResults() {
        for (int i = 0; i < this.rows.size(); i++) {
            Object result = this.rows.get(i).getResult();
            if (result != null)
                ((FormulaCells.Result) result).attach(null);
        }
    }

    /**
     * Binds every item's formula to its cache once the cache is refreshed. The items stay open:
     * the writers read their areas (SheetData.RowView) after any refresh.
     */
    public void commit() {
        for (int i = 0; i < this.rows.size(); i++) {
            Object result = this.rows.get(i).getResult();
            if (result != null)
                ((FormulaCells.Result) result).attach(this.rows.get(i).getCache());
        }
    }
}
