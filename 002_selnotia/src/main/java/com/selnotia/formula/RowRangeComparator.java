package com.selnotia.formula;

import com.selnotia.biff.CellRecord;
import com.selnotia.biff.SheetData;

/**
 * Compares two rows cell by cell over this comparator's columns; the other comparator's column
 * bounds are ignored.
 */
public class RowRangeComparator extends com.selnotia.util.AbstractArray {
    SheetData sheet;

    int row;

    int startColumn;

    int endColumn;

    public RowRangeComparator(SheetData _sheet, int _row, int _column0, int _column1) {
        sheet = _sheet;
        row = _row;
        startColumn = _column0;
        endColumn = _column1;
    }

    /** A comparator of the same row and columns, for the copy to fill. */
    @Override
    public com.selnotia.util.Copyable newInstance(com.selnotia.util.CopyInfo copyInfo) {
        return new RowRangeComparator(sheet, row, startColumn, endColumn);
    }

    @Override
    public int compare(com.selnotia.util.Constraint o2, com.selnotia.util.CollateInfo collateInfo) {
        int endIndex = endColumn - startColumn + 1;
        RowRangeComparator that = (RowRangeComparator) o2;
        int col = startColumn;
        while (col < startColumn + endIndex) {
            CellRecord cr0 = sheet.getCell(row, col);
            CellRecord cr1 = that.sheet.getCell(that.row, col);
            // The same record on both sides, including both null, counts as equal. If only one
            // side is missing, the result is -1 whichever side that is.
            if (cr0 != cr1) {
                if ((cr0 == null) || (cr1 == null))
                    return -1;
                int compare = cr0.compare(cr1, collateInfo);
                if (compare != 0)
                    return compare;
            }
            ++col;
        }
        return 0;
    }
}
