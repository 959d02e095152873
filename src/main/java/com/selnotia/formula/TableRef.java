package com.selnotia.formula;

import com.selnotia.biff.CellRange2;

/**
 * A reference to a part of a table as an extension parser reads it: the sheet of the table and
 * the cells of the part, which the formula refers to absolutely.
 */
public class TableRef {
    /** The sheet of the table. */
    public RangeRef sheets;
    /** The cells the reference covers. */
    public final CellRange2 area = new CellRange2();

    public TableRef(RangeRef sheets, int firstRow, int firstCol, int lastRow, int lastCol) {
        this.sheets = sheets;
        area.setBounds(firstRow, firstCol, lastRow, lastCol);
    }
}
