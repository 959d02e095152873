/*
 * Describes where a pivot table lives and turns that description into a pivot range. A table knows
 * the sheet holding its source data, a target sheet and a mutable anchor cell, plus a mode: CREATE
 * while no target is set and EXISTING once one is. Setters run between beginUpdate and endUpdate,
 * which refresh and flush the owner sheet. attachTo places the table, inserting a new first sheet
 * in CREATE mode, and binds the resulting range to the observer and the query controller; loadFrom
 * fills the same fields from an existing range.
 */
package com.selnotia.pivot;

import com.selnotia.Sheet;
import com.selnotia.sheet.CellAnchor;
import com.selnotia.sheet.CellPosition;
import com.selnotia.sheet.CellRect;
import com.selnotia.sheet.CloneSource;
import com.selnotia.sheet.RangeArea2;
import com.selnotia.sheet.SheetModel;
import com.selnotia.sheet.Workbook;
import com.selnotia.core.ArrayFormula;
import com.selnotia.core.BookException;

public class PivotTable implements PivotTableRef {
    private final SheetModel ownerSheet;
    private final CellPosition anchor;
    private SheetModel targetSheet;
    private PivotTableRef.Mode mode;
    private PivotObserver binding;
    private QueryController cache;

    /**
     * The mode follows targetSheet: EXISTING when a target is given and CREATE when it is null.
     */
    protected PivotTable(SheetModel ownerSheet, CellPosition anchor, SheetModel targetSheet, RangeArea2 range) {
        this.ownerSheet = ownerSheet;
        this.anchor = anchor;
        this.targetSheet = targetSheet;
        this.mode = this.targetSheet != null ? PivotTableRef.Mode.EXISTING : PivotTableRef.Mode.CREATE;
        this.binding = new PivotObserver(this);
        this.cache = new QueryController(this.ownerSheet, range);
    }

    protected PivotTable(SheetImpl existing) {
        this.ownerSheet = existing.getDataLayer();
        this.binding = new PivotObserver(this);
        this.cache = new QueryController(this.ownerSheet, existing.getRangeFlags());
        // The anchor starts at (-1, -1); loadFrom then overwrites it with the top-left cell of the
        // existing range and sets the mode to EXISTING.
        this.anchor = new CellPosition(-1, -1);
        loadFrom(existing);
    }

    /** A new pivot table of the data of sheet; it goes where setTarget puts it (a new first sheet unless set). */
    public PivotTable(SheetModel sheet) {
        this(sheet, new CellPosition(0, 0), null, null);
    }

    /** The pivot table of an existing pivot range. */
    public static PivotTable of(SheetImpl existing) {
        return new PivotTable(existing);
    }

    public void beginUpdate() {
        this.ownerSheet.refreshAll();
    }

    public void endUpdate() {
        this.ownerSheet.flush();
    }

    protected final SheetModel getOwnerSheet() {
        return this.ownerSheet;
    }

    protected final Workbook getBook() {
        return this.ownerSheet.getBook();
    }

    public QueryTarget getLayout() {
        return this.cache;
    }

    public int getRow() {
        return this.anchor.getRow();
    }

    public int getCol() {
        return this.anchor.getCol();
    }

    public Sheet getTargetSheet() {
        return this.targetSheet;
    }

    public void setTarget(Sheet sheet, int row, int col) {
        beginUpdate();
        try {
            // A null sheet places the table on the sheet that holds its data; any sheet given must
            // be a SheetModel for the cast.
            if (sheet == null) {
                sheet = getOwnerSheet();
            }
            this.targetSheet = (SheetModel) sheet;
            this.mode = PivotTableRef.Mode.EXISTING;
            this.anchor.setRow(row);
            this.anchor.setCol(col);
        } finally {
            endUpdate();
        }
    }

    public void apply(CellAnchor anchor) throws PivotException {
        beginUpdate();
        try {
            if (anchor == null) {
                throw new PivotException(PivotException.NULL_ARGUMENT);
            }
            // The anchor resolves to a range, and only its sheet and top-left cell are used: a
            // range whose first row is 3 and first column is 1 moves the table's anchor to row 3,
            // column 1.
            com.selnotia.sheet.FormulaContent range = QueryController.resolveRange(getBook(), getOwnerSheet(), anchor);
            CellRect flags = range.getRange();
            setTarget(range.getSheet(), flags.getRow1(), flags.getCol1());
        } finally {
            endUpdate();
        }
    }

    protected SheetImpl attachTo(SheetImpl sheet) throws BookException {
        // checkMode runs before anything is changed.
        this.cache.checkMode();
        Workbook book = getBook();
        if (this.mode == PivotTableRef.Mode.CREATE) {
            // a new table goes on a freshly inserted first sheet
            book.insertSheets(0, 1);
            this.targetSheet = (SheetModel) book.getSheet(0);
            // In CREATE mode the anchor becomes row 2, column 0 of the inserted sheet, whatever it
            // held before.
            this.anchor.setRow(2);
            this.anchor.setCol(0);
        } else {
            SheetImpl existing = ((com.selnotia.sheet.SheetImpl) this.targetSheet).findPivotRangeByRef(new com.selnotia.util.TextBuffer(this.binding.getSource()));
            // A range on the target sheet already bound to the observer's source is a conflict
            // only when a different view is passed in; when no view is passed, the binding is
            // given a key not yet used on that sheet.
            if (existing != null) {
                if (sheet == null) {
                    this.binding.setText(((com.selnotia.sheet.SheetImpl) this.targetSheet).findUnusedKey(null).toString());
                } else if (existing != sheet) {
                    throw new PivotException(PivotException.TARGET_OCCUPIED);
                }
            }
        }
        // A new view on the target sheet is built when no view is given or the given view shows
        // another sheet. The old view's content is copied into it and the old view is marked
        // saved, and the new view is registered on the target sheet.
        if (sheet == null || this.targetSheet != sheet.getDataLayer()) {
            Workbook targetBook = this.targetSheet.getBook();
            SheetImpl view = new SheetImpl(targetBook, this.targetSheet);
            if (sheet != null) {
                view.copy(sheet, new CloneSource(this.targetSheet, sheet.getDataLayer()));
                sheet.setSaved(true);
            }
            view.rebuildRange();
            sheet = view;
            this.targetSheet.addPivotSheet(sheet);
        }
        // The view's range is reset to the single anchor cell; the query controller then resolves
        // the pivot range from it, and that range is rebound to the observer and marked dirty.
        sheet.setRange(this.anchor.getRow(), this.anchor.getCol(), this.anchor.getRow(), this.anchor.getCol());
        SheetImpl pivotRange = this.cache.resolveSheet(sheet);
        this.binding.rebindTo(pivotRange);
        pivotRange.markAllDirty();
        return pivotRange;
    }

    protected void loadFrom(SheetImpl pivotRange) {
        // A null range leaves the table unchanged.
        if (pivotRange != null) {
            CellRect flags = pivotRange.getRangeFlags();
            this.anchor.setRow(flags.getRow1());
            this.anchor.setCol(flags.getCol1());
            this.targetSheet = pivotRange.getDataLayer();
            this.mode = PivotTableRef.Mode.EXISTING;
            this.cache.bindSheet(pivotRange);
            this.binding.bindTo(pivotRange);
        }
    }
}
