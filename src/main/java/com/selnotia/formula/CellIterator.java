package com.selnotia.formula;

import com.selnotia.biff.CellRecord;
import com.selnotia.biff.SheetData;

/**
 * Walks the cells that exist in a range of a sheet, row by row; cell, row and col give the current
 * one. The conditional functions test their criteria ranges with it. With blanks, the places
 * without a cell up to the sheet's last row are walked too (cell null), and beyond counts the
 * places of the range past that row, all blank.
 */
final class CellIterator {
    SheetData sheet;
    CellRecord cell;
    int row;
    int col;
    private int firstCol;
    private int lastRow;
    private int lastCol;
    private boolean blanks;
    private boolean on;
    long beyond;

    /** Starts at the first cell of the range; false when the range holds no cell. */
    boolean start(SheetData sheet, int firstRow, int firstCol, int lastRow, int lastCol, boolean blanks) {
        this.sheet = sheet;
        this.firstCol = firstCol;
        this.lastRow = sheet == null ? -1 : Math.min(lastRow, sheet.getLastRow());
        this.lastCol = lastCol;
        this.blanks = blanks;
        beyond = blanks ? (long) (lastRow - Math.max(this.lastRow, firstRow - 1)) * (lastCol - firstCol + 1) : 0;
        row = firstRow;
        col = firstCol - 1;
        cell = null;
        return advance();
    }

    /** True while the iterator stands on a cell. */
    boolean hasNext() {
        return on;
    }

    /** Moves to the next cell of the range; false after the last one. */
    boolean advance() {
        while (row <= lastRow) {
            while (++col <= lastCol) {
                CellRecord c = sheet.getCell(row, col);
                if (c != null || blanks) {
                    cell = c;
                    return on = true;
                }
            }
            row++;
            col = firstCol - 1;
        }
        cell = null;
        return on = false;
    }
}
