package com.selnotia.pivot;

import com.selnotia.chart.ref.QueryDataSource;
import com.selnotia.Sheet;
import com.selnotia.data.SXQuery;
import com.selnotia.core.BookException;
import com.selnotia.core.ParseOptions;
import com.selnotia.util.TypedList;
import com.selnotia.sheet.CalcEngine;
import com.selnotia.sheet.CellAnchor;
import com.selnotia.sheet.CellRect;
import com.selnotia.sheet.CellRefResult;
import com.selnotia.sheet.CloneSource;
import com.selnotia.sheet.PivotRange;
import com.selnotia.sheet.RangeArea2;
import com.selnotia.biff.FormatApplier;
import com.selnotia.sheet.SheetException;
import com.selnotia.sheet.SheetModel;
import com.selnotia.sheet.Workbook;

/**
 * Keeps the chosen pivot data source (range, query or existing record) and resolves it into sheet
 * data for a record. Modes are compared by identity.
 */
public class QueryController implements QueryTarget {

    /**
     * Decoupled Owner of the tabular storage.
     */
    private final SheetModel sheet;
    /**
     * Query of the bound record, compared with formulaQuery to detect a change.
     */
    private SXQuery query;
    /**
     * Query requested through setQuery. resolveSheet compares it by reference with query, the one
     * of the bound record.
     */
    private SXQuery formulaQuery;
    private Mode mode;
    /**
     * True until bindSheet runs. While true, resolveSheet attaches new data to the record in place
     * instead of splitting it.
     */
    private boolean dirty;
    private TypedList recordList;
    private SheetImpl activeRecord;
    private SheetImpl editing;
    private PivotRange range;
    /**
     * Range of the bound record. resolveSheet compares it by reference with range.
     */
    private PivotRange pendingRange;
    private CellRefResult pendingFormula;
    private final RangeArea2 undoTarget;

    protected QueryController(SheetModel sheet, RangeArea2 undoTarget) {
        this.sheet = sheet;
        this.mode = Mode.RANGE;
        this.dirty = true;
        this.editing = null;
        this.range = null;
        this.formulaQuery = null;
        this.recordList = new TypedList(SheetImpl.class);
        getBook().getTracker().register(recordList);
        // activeRecord stays null when the list is empty, and setMode then refuses EXISTING.
        if (recordList.size() > 0) {
            activeRecord = (SheetImpl)recordList.get(0);
        }
        this.undoTarget = undoTarget != null ? new CellRect(undoTarget) : null;
    }

    public void beginEdit() {
        sheet.refreshAll();
    }

    public void endEdit() {
        sheet.flush();
    }

    private SheetModel getSheet() {
        return sheet;
    }

    private Workbook getBook() {
        return (Workbook)sheet.getBook();
    }

    private CalcEngine getTool() {
        return getBook().getCalcEngine();
    }

    /**
     * A null sheet yields an anchor without a sheet. The four bounds are passed as first and last
     * row and column.
     */
    private CellAnchor makeRange(Sheet sheet, int row0, int col0, int row2, int col2) {
        CellRect range = new CellRect(row0, col0, row2, col2);
        if (sheet == null) {
            return getTool().rangeAnchor(range);
        } else {
            return getTool().rangeAnchor((SheetModel)sheet, getBook(), range);
        }
    }

    /**
     * An empty target is grown to the adjacent data and used if that is non-empty. A non-empty
     * target is used as is when it holds data. Otherwise null, which setRangeRef rejects.
     */
    public CellAnchor currentRange() {
        if (undoTarget != null) {
            if (undoTarget.isEmpty()) {
                CellRect range = new CellRect(undoTarget);
                getSheet().expandRangeToData(range, 0);
                if (!range.isEmpty()) {
                    return makeRange(getSheet(), range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol());
                }
            } else if (!getSheet().isRangeEmpty(undoTarget)) {
                return makeRange(getSheet(), undoTarget.getFirstRow(), undoTarget.getFirstCol(), undoTarget.getLastRow(), undoTarget.getLastCol());
            }
        }
        return null;
    }

    /**
     * Sets the data source mode.
     * @param mdata the mode
     * @throws PivotException if EXISTING is requested and there are no records
     */
    public void setMode(Mode mdata) throws PivotException {
        beginEdit();

        // EXISTING needs at least one record, and the mode is left unchanged when it is refused.
        if (mdata == Mode.EXISTING && recordList.size() == 0) {
            throw new PivotException(PivotException.NO_SOURCE);
        }
        mode = mdata;
        endEdit();
    }

    public void setQuery(SXQuery query) throws PivotException {
        beginEdit();

        try {
            setMode(Mode.QUERY);
            // The mode is switched before the query is stored. A null query is accepted here and
            // only fails later in checkMode.
            formulaQuery = query;
        } finally {
            endEdit();
        }
    }

    public void setRange(Sheet sheet, int row0, int col0, int row2, int col2) throws PivotException, SheetException {
        beginEdit();

        try {
            setRangeRef(makeRange(sheet, row0, col0, row2, col2));
        } finally {
            endEdit();
        }
    }

    public void setRangeRef(CellAnchor anchor) throws PivotException, SheetException {
        beginEdit();

        try {
            // Checked before range or mode change, so a null anchor leaves both as they were.
            if (anchor == null) {
                throw new PivotException(PivotException.INVALID_RANGE);
            }
            range = getTool().pendingRangeFor(getSheet(), anchor, false, true);
            setMode(Mode.RANGE);
        } finally {
            endEdit();
        }
    }

    private void applyFormula(String formula, ParseOptions flags) throws BookException {
        // The previous parse result is passed in and replaced, and the parse is anchored at row 0,
        // column 0.
        pendingFormula = getSheet().parseFormula(formula, 0, 0, 1076887554, pendingFormula, flags);
        setRangeRef(pendingFormula.getAnchor());
    }

    public void setFormula(String formula) throws BookException {
        beginEdit();
        try {
            applyFormula(formula, getBook().getSettingsRegistry().optionsFor(536870912));
        } finally {
            endEdit();
        }
    }

    protected void checkMode() throws BookException {
        if ((mode == Mode.QUERY) && (formulaQuery == null)) {
            throw new PivotException(PivotException.NO_QUERY);
        }
    }

    private void attachSheetData(SheetImpl record, SheetData data) throws BookException {
        Workbook book = record.getBook();
        record.setData(data);
        book.getTracker().register(data);
        record.flushSelection();
    }

    /**
     * Clones editing into a temporary workbook, gives the clone the new content, then clones it
     * back. The returned record replaces editing and listens to the data layer.
     */
    private SheetImpl splitSheet(SheetImpl editing, FormatApplier how) throws BookException {
        Workbook book = editing.getBook();
        SheetModel splitKey = editing.getDataLayer(); //pivot data
        Workbook tmp = new Workbook(book.getSettingsRegistry());
        tmp.save();
        SheetModel src = (SheetModel)tmp.getSheetAt(0);
        SheetImpl original = (SheetImpl)editing.clone(new CloneSource(src, splitKey));
        original.getWorkSheet().setContent(how);
        editing.setSaved(true);
        // copy sheet from other storage
        SheetImpl result = (SheetImpl)original.clone(new CloneSource(splitKey, src));
        book.getSettingsRegistry().unregister(original);
        result.rebuildRange();
        splitKey.addListener(result);
        result.flushSelection();
        tmp.dispose();
        return result;
    }

    /**
     * Resolves the record data for the defined editing source according to the current settings.
     * @return the record to use.
     */
    protected SheetImpl resolveSheet(SheetImpl editing) throws BookException {
        Workbook book = editing.getBook();
        if (this.mode == Mode.RANGE) {
            if (range == null) {
                // resolve range from the target area
                setRangeRef(currentRange());
            }
            if (dirty) {
                attachSheetData(editing, new SheetData(book, range));
            } else if (range != pendingRange) {
                editing = splitSheet(editing, range);
            }

        } else if (this.mode == Mode.QUERY) {
            if (dirty) {
                QueryDataSource query = QueryDataSource.create(book, null, null, null);
                query.attachQuery(formulaQuery);
                SheetData source = new SheetData(book, range);
                source.setContent(query);
                query.setListener(source);
                attachSheetData(editing, source);
            } else if (formulaQuery != query) {
                QueryDataSource source = QueryDataSource.create(book, null, null, null);
                source.attachQuery(formulaQuery);
                editing = splitSheet(editing, source);
                source.setListener(editing.getWorkSheet());
            }

        } else if (this.mode == Mode.EXISTING) {
            // Shares the active record's data. Nothing is done when editing already is the active
            // record.
            if (activeRecord != editing) {
                CalcContext claim = activeRecord.getCalc();
                SheetData original = activeRecord.getWorkSheet();
                SheetData found = editing.getCalc().resolveData(claim, original);
                editing.setData(found);
                found.fireListener((SheetData.Listener) editing);
            }
        }
        // Callers must use the returned record, because a split replaces editing.
        return editing;
    }

    /**
     * Takes the record's current source as the baseline and clears dirty, so later changes are
     * detected by comparison with pendingRange and query.
     */
    protected void bindSheet(SheetImpl delegate) {
        SheetData data = delegate.getWorkSheet();
        FormatApplier source = data.getContent();
        this.mode = data.calcMode();
        this.dirty = false;
        this.editing = delegate;
        if (mode == Mode.RANGE) {
            range = (PivotRange)source;
        } else if (mode == Mode.QUERY) {
            formulaQuery = ((QueryDataSource)source).getQuery();
        }
        pendingRange = range;
        query = formulaQuery;
    }

}
