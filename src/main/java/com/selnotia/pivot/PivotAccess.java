package com.selnotia.pivot;

import com.selnotia.core.BookException;

/**
 * Access to the pivot tables of a workbook, as handed out by the engine. A table reference is
 * taken from the active cell, set up, and committed; the handle of the pivot table at the active
 * cell is read back afterwards.
 */
public interface PivotAccess {

    /**
     * The table at the active cell, or a new one to be placed there.
     */
    PivotTableRef getSourceTable();

    /**
     * Builds or updates the pivot table the reference describes.
     */
    PivotHandle setTable(PivotTableRef tableRef) throws BookException;

    /**
     * The handle of the pivot table at the active cell, or null when there is none.
     */
    PivotHandle getPivotView();

    /**
     * Recalculates the pivot table of the handle.
     */
    void restoreTable(PivotHandle handle) throws BookException;
}
