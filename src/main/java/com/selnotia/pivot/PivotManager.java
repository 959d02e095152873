/*
 * Opens pivot-table work on a workbook engine: it finds or builds the table for the current state,
 * commits a table as a pivot view, and replays a saved view. Each of these calls goes through the
 * single Session that getSession creates on first use. Every Session operation wraps its work in
 * startEdit and finishEdit on the engine's drawing container, inside try/finally, so the edit is
 * closed on exceptions too. A commit is refused with EDITING while the active view is editing.
 */
package com.selnotia.pivot;

import com.selnotia.sheet.Cell;
import com.selnotia.sheet.CellPosition;
import com.selnotia.sheet.CellRect;
import com.selnotia.sheet.DrawingContainer;
import com.selnotia.sheet.RangeArea2;
import com.selnotia.sheet.RangeList;
import com.selnotia.sheet.SheetEngine;
import com.selnotia.sheet.SheetModel;
import com.selnotia.core.BookException;

public class PivotManager {
    private transient SheetEngine workbook;
    private transient Session session;

    /**
     * Session is an inner class, so every call reaches the manager that created it through
     * getOuter.
     */
    protected class Session implements PivotAccess {
        protected final PivotManager getOuter() {
            return PivotManager.this;
        }

        public PivotTableRef getSourceTable() {
            lock();
            try {
                return getOuter().findOrCreateTable();
            } finally {
                unlock();
            }
        }

        public PivotHandle setTable(PivotTableRef tableRef) throws BookException {
            lock();
            try {
                // The null check sits inside the try, so unlock still runs when it throws; a
                // non-null tableRef must be a PivotTable for the cast below.
                if (tableRef == null) {
                    throw new PivotException(PivotException.NULL_ARGUMENT);
                }
                // A table is committed only when no view is active or the active view is not
                // editing. Otherwise PivotException EDITING is thrown.
                SheetImpl currentView = getOuter().getCurrentView();
                if (currentView == null || !currentView.isEditing()) {
                    // perform is called on the committed view before its render state is returned.
                    SheetImpl data = getOuter().commitTable((PivotTable) tableRef);
                    data.perform();
                    return data.getRenderState();
                }
                throw new PivotException(PivotException.EDITING);
            } finally {
                unlock();
            }
        }

        public PivotHandle getPivotView() {
            lock();
            try {
                SheetImpl currentView = getOuter().getCurrentView();
                return currentView != null ? currentView.getRenderState() : null;
            } finally {
                unlock();
            }
        }

        public void lock() {
            getOuter().beginEdit();
        }

        public void unlock() {
            getOuter().endEdit();
        }

        /**
         * Rebuilds the view from the handle, then runs its pending selection through a commit
         * tracker tied to the view's calc and the workbook; the tracker is closed even if
         * flushSelection or execute throws.
         */
        public void restoreTable(PivotHandle spec) throws BookException {
            lock();
            try {
                SheetImpl impl = SheetImpl.fromHandle(spec);
                PendingCommit tracker = PendingCommit.createForWorkbook(impl.getCalc(), getOuter().getWorkbook());
                try {
                    impl.flushSelection();
                    tracker.execute();
                } finally {
                    tracker.close();
                }
            } finally {
                unlock();
            }
        }
    }

    public PivotManager(SheetEngine book) {
        this.workbook = book;
        this.session = null;
    }

    public void beginEdit() {
        getWorkbook().startEdit();
    }

    public void endEdit() {
        getWorkbook().finishEdit();
    }

    protected SheetModel getSheet() {
        return getWorkbook().getActiveSheet();
    }

    /**
     * Returns the engine's drawing container, through which edit bracketing, the active sheet, the
     * range list and sheet registration all pass.
     */
    protected DrawingContainer getWorkbook() {
        return this.workbook.getDrawing();
    }

    protected BookState getBookData() {
        return this.workbook.getDrawing().getBookState();
    }

    private SheetImpl getCurrentView() {
        return getBookData().getActive();
    }

    /**
     * Looks for a pivot range at the anchor cell on sheet, or on the active sheet when sheet is
     * null. A range that is found yields a table wrapping it, or null when isTemporary is set.
     * Otherwise a new table owned by the active sheet is built with sheet as its target, which
     * leaves it in CREATE mode when sheet is null; snapshot is null on this path, so loadFrom
     * changes nothing.
     */
    private PivotTable resolveTable(SheetModel sheet, CellPosition anchor, RangeArea2 sourceRange, boolean isTemporary) {
        SheetImpl snapshot = (sheet != null ? sheet : getSheet()).findRangeFor(new CellRect(anchor));
        if (snapshot != null) {
            return isTemporary ? null : new PivotTable(snapshot);
        }
        PivotTable table = new PivotTable(getSheet(), anchor, sheet, sourceRange);
        table.loadFrom(snapshot);
        return table;
    }

    /**
     * An active view is wrapped as is. Without one, the anchor stays (-1, -1) and no target sheet
     * is chosen unless there is exactly one selection and its neighbourhood is empty.
     */
    private PivotTable findOrCreateTable() {
        SheetImpl data = getBookData().getActive();
        if (data != null) {
            return new PivotTable(data);
        }
        CellPosition pos = new CellPosition(-1, -1);
        SheetModel target = null;
        RangeList selections = getWorkbook().getRangeList();
        RangeArea2 selection = null;
        // with a single selection, start the table there, moved two rows down near the top if that cell is free
        if (selections.size() == 1) {
            selection = selections.get(0);
            CellPosition selected = new CellPosition(selection.getRow(), selection.getCol());
            SheetModel sheet = getSheet();
            if (sheet.isNeighborhoodEmpty(selected)) {
                int row = selection.getRow();
                int col = selection.getCol();
                // For example, a selection at row 0, column 3 moves to row 2 when the cell at row
                // 2, column 3 is missing or empty; a selection at row 5 stays where it is.
                if (row < 2) {
                    Cell cell = sheet.getCell(row + 2, col);
                    if (cell == null || cell.isEmpty()) {
                        row += 2;
                    }
                }
                target = sheet;
                pos.setRow(row);
                pos.setCol(col);
            }
        }
        return resolveTable(target, pos, selection, false);
    }

    /**
     * The view that was active before the commit is passed to attachTo, which reuses or replaces
     * it. The tracker runs the action and is closed even on failure. When no view was active, the
     * table's anchor cell is added to the range list after the commit.
     */
    private SheetImpl commitTable(PivotTable table) throws BookException {
        DrawingContainer owner = getWorkbook();
        SheetImpl activeBefore = owner.getBookState().getActive();
        boolean wasRoot = activeBefore == null;
        PendingCommit tracker = PendingCommit.createForWorkbook(null, owner);
        SheetImpl working;
        try {
            working = table.attachTo(activeBefore);
            owner.register(table.getTargetSheet());

            tracker.runAction(working);
        } finally {
            tracker.close();
        }
        if (wasRoot) {
            owner.getRangeList().addRange(table.getRow(), table.getCol());
        }
        return working;
    }

    /**
     * The session is created once, and the same instance is returned on every later call.
     */
    public PivotAccess getSession() {
        if (this.session == null) {
            this.session = new Session();
        }
        return this.session;
    }
}
