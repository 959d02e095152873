/*
 * Declares a pivot table reference that can be applied at a cell anchor, report its layout as a
 * QueryTarget and be targeted at a sheet row and column, with a two-value Mode.
 */
package com.selnotia.pivot;

import com.selnotia.Sheet;
import com.selnotia.sheet.CellAnchor;
import com.selnotia.core.BookException;

public interface PivotTableRef {

    /**
     * CREATE and EXISTING are distinct singleton instances, compared by reference.
     */
    public static final class Mode extends com.selnotia.util.CodedObject {
        public static final Mode CREATE = new Mode();
        public static final Mode EXISTING = new Mode();
    }

    void apply(CellAnchor cellAnchor) throws BookException;

    QueryTarget getLayout();

    void setTarget(Sheet sheet, int row, int col);
}
