package com.selnotia.biff;

/**
 * An area on one sheet, or on every sheet from one to another.
 */
public class CellRangeRef extends CellRange2 {
    private final SheetData firstSheet;
    private final SheetData lastSheet;

    public CellRangeRef(int firstRow, int firstCol, int lastRow, int lastCol, SheetData sheet) {
        this(firstRow, firstCol, lastRow, lastCol, sheet, sheet);
    }

    public CellRangeRef(int firstRow, int firstCol, int lastRow, int lastCol, SheetData firstSheet, SheetData lastSheet) {
        super(firstRow, firstCol, lastRow, lastCol);
        this.firstSheet = firstSheet;
        this.lastSheet = lastSheet;
    }

    public SheetData getSheet() {
        return firstSheet;
    }

    public SheetData getFirstSheet() {
        return firstSheet;
    }

    public SheetData getLastSheet() {
        return lastSheet;
    }
}
