package com.selnotia.biff;

import java.util.ArrayList;

/**
 * Several areas of one sheet, as a union of references gives them. tag tells which sheet the areas
 * lie on; areas of different sheets cannot be joined.
 */
public class MultiRange implements ValueSource {
    private final ArrayList<CellRange2> ranges = new ArrayList<>();
    public SheetData sourceSheet;
    /** The identity of the sheet of the areas; 0 while there is none. */
    public int tag;

    public MultiRange() {
    }

    public MultiRange(MultiRange source) {
        copyFrom(source);
    }

    public void clear() {
        ranges.clear();
        sourceSheet = null;
        tag = 0;
    }

    public int size() {
        return ranges.size();
    }

    @Override
    public int getRangeCount() {
        return ranges.size();
    }

    public CellRange2 get(int index) {
        return ranges.get(index);
    }

    @Override
    public CellRange2 getRange(int index) {
        return ranges.get(index);
    }

    @Override
    public SheetData getSheet() {
        return sourceSheet;
    }

    /** Adds an area; the first area fixes the sheet. */
    public void addRange(SheetData sheet, int firstRow, int firstCol, int lastRow, int lastCol) {
        if (ranges.isEmpty()) {
            sourceSheet = sheet;
            tag = sheet == null ? 0 : System.identityHashCode(sheet);
        }
        ranges.add(new CellRange2(firstRow, firstCol, lastRow, lastCol));
    }

    /** Adds the areas of another list. */
    public void addAll(MultiRange other) {
        if (ranges.isEmpty()) {
            sourceSheet = other.sourceSheet;
            tag = other.tag;
        }
        for (CellRange2 r : other.ranges) {
            ranges.add(new CellRange2(r));
        }
    }

    /** Takes the areas and the sheet of another list. */
    public void copyFrom(MultiRange other) {
        if (other == this) {
            return;
        }
        ranges.clear();
        sourceSheet = other.sourceSheet;
        tag = other.tag;
        for (CellRange2 r : other.ranges) {
            ranges.add(new CellRange2(r));
        }
    }
}
