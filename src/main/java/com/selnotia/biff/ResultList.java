package com.selnotia.biff;

import java.util.ArrayList;

/**
 * The sheets a recalculation scope covers.
 */
public class ResultList {
    private final ArrayList<SheetData> sheets;

    public ResultList(int capacity) {
        sheets = new ArrayList<>(Math.max(capacity, 0));
    }

    public void add(SheetData sheet) {
        sheets.add(sheet);
    }

    public int size() {
        return sheets.size();
    }

    public SheetData get(int index) {
        return sheets.get(index);
    }

    public boolean contains(SheetData sheet) {
        return sheets.contains(sheet);
    }
}
