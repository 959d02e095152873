package com.selnotia.pivot;

import com.selnotia.chart.ref.PivotFieldRange;
import com.selnotia.chart.ref.SeriesSource;
import com.selnotia.core.BookException;
import com.selnotia.sheet.CellRect;

/**
 * A pivot table as its callers see it: its fields, its areas, its place on the sheet, and refresh.
 */
public interface PivotHandle extends com.selnotia.sheet.pivot.PivotSheet {

    /**
     * Names one area of a pivot table by its type: 1 row, 2 column, 3 page, 4 data.
     */
    public static final class Area {
        private final short type;

        public Area(short type) {
            this.type = type;
        }

        public short getType() {
            return type;
        }
    }

    void refresh() throws BookException;

    PivotFieldRange getArea(Area area);

    SeriesSource getField(String name);

    SeriesSource getField(int index);

    int getFieldCount();

    void addCalcField(String name, String formula) throws BookException;

    CellRect getLocation();

    /** The cells the table covers, as a sheet view marks them. */
    default CellRect getRange() {
        return getLocation();
    }

    /** The table as a sheet view shows it. */
    default com.selnotia.sheet.pivot.PivotSheet getPivotSheet() {
        return this;
    }

    /**
     * The table's location as a reference text, such as "$A$3:$D$20".
     */
    String getRangeRef();

    /** Lets the table go; with deleting, its sheet drops it (the sheet is being deleted). */
    void release(boolean deleting);

    /** The sheet the table lies on. */
    default com.selnotia.sheet.SheetModel getSheetModel() {
        return null;
    }

    /**
     * Marks what the table shows as in use before a save drops the rest: the formats of the cells
     * of its location on its sheet.
     */
    default void markUsed() {
        com.selnotia.sheet.SheetModel sheet = getSheetModel();
        CellRect r = getLocation();
        if (sheet == null || r == null)
            return;
        com.selnotia.sheet.CellWalker cells = new com.selnotia.sheet.CellWalker(sheet, r);
        for (boolean more = cells.first(); more; more = cells.next())
            cells.cell.markUsed(true, false);
    }
}
