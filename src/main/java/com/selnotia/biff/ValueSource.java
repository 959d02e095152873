package com.selnotia.biff;

/**
 * Ranges of one sheet that a range list can take over.
 */
public interface ValueSource {
    int getRangeCount();

    CellRange2 getRange(int index);

    SheetData getSheet();
}
