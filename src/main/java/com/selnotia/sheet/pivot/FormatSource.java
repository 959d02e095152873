package com.selnotia.sheet.pivot;

import com.selnotia.biff.CellFormat;
import com.selnotia.chart.ref.AbstractDrawingObject;
import com.selnotia.pivot.SheetImpl;
import com.selnotia.sheet.Cell;

/**
 * The cell formats a pivot table gives the cells it writes. A table that preserves formatting
 * keeps the format each cell has; otherwise the cells take the book's default format.
 */
public class FormatSource {
    private final SheetImpl table;

    public FormatSource(SheetImpl table) {
        this.table = table;
    }

    /**
     * The format of a cell of the table.
     */
    public CellFormat getFormat(int row, int col) {
        Cell cell = this.table.getDataLayer().getCell(row, col);
        if (cell != null && (this.table.isPreserveFormatting() || cell.format != null && cell.format.modified))
            return cell.format;
        return this.table.getBook().getDefaultCellFormat();
    }

    /**
     * The format of the caption cell of a field or of the data slot.
     */
    public CellFormat getSlotFormat(int row, int col, AbstractDrawingObject slot) {
        return getFormat(row, col);
    }

    /**
     * Whether the table leaves its cells' formats alone, so that no borders are drawn either.
     */
    public boolean isDisabled() {
        return this.table.isPreserveFormatting();
    }
}
