/*
 * Compares one span of columns in a sheet row with the same columns of another comparator's row,
 * cell by cell from left to right, and returns the first nonzero cell comparison. newInstance
 * gives a comparator over the identical sheet, row and columns.
 */
package com.selnotia.formula;

import com.selnotia.biff.CellRecord;
import com.selnotia.biff.SheetData;

public class RowRangeComparator extends com.selnotia.util.AbstractArray {
    SheetData sheet;

    int row;

    int startColumn;

    int endColumn;

    public RowRangeComparator(SheetData sheet, int row, int startColumn, int endColumn) {
        this.sheet = sheet;
        this.row = row;
        this.startColumn = startColumn;
        this.endColumn = endColumn;
    }

    /** A comparator of the same row and columns, for the copy to fill. */
    @Override
    public com.selnotia.util.Copyable newInstance(com.selnotia.util.CopyInfo copyInfo) {
        return new RowRangeComparator(sheet, row, startColumn, endColumn);
    }

    @Override
    public int compare(com.selnotia.util.Constraint constraint, com.selnotia.util.CollateInfo collateInfo) {
        int columnCount = endColumn - startColumn + 1;
        RowRangeComparator that = (RowRangeComparator) constraint;
        int col = startColumn;
        // The column span comes from this comparator only; the other's startColumn and endColumn
        // are not read.
        while (col < startColumn + columnCount) {
            CellRecord cell = sheet.getCell(row, col);
            CellRecord otherCell = that.sheet.getCell(that.row, col);
            // Identical cell objects, both null included, are skipped; a missing cell against a
            // present one gives -1, whichever side is missing.
            if (cell != otherCell) {
                if ((cell == null) || (otherCell == null))
                    return -1;
                int compare = cell.compare(otherCell, collateInfo);
                if (compare != 0)
                    return compare;
            }
            ++col;
        }
        return 0;
    }
}
