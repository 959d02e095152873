/*
 * Holds a pivot table's choice of data source (a cell range, a database query or the cache of an
 * existing pivot record) and builds or shares that cache for a record. The public setters each
 * wrap their work in beginEdit and endEdit, which refresh and flush the sheet, and the calls nest.
 * bindSheet loads the mode and source from a record's cache, clears dirty and keeps the range and
 * query as baselines. resolveSheet later compares against those baselines by reference to decide
 * whether to attach a new cache, split off a cache of its own, or leave the record unchanged.
 */
package com.selnotia.pivot;

import com.selnotia.chart.ref.QueryDataSource;
import com.selnotia.Sheet;
import com.selnotia.data.SXQuery;
import com.selnotia.core.BookException;
import com.selnotia.core.ParseOptions;
import com.selnotia.core.TypedList;
import com.selnotia.sheet.FormulaEvaluator;
import com.selnotia.sheet.CellAnchor;
import com.selnotia.sheet.CellRect;
import com.selnotia.sheet.CellSpan;
import com.selnotia.sheet.CellRefResult;
import com.selnotia.sheet.CloneSource;
import com.selnotia.sheet.FormulaContent;
import com.selnotia.sheet.RangeArea2;
import com.selnotia.biff.FormatApplier;
import com.selnotia.sheet.SheetException;
import com.selnotia.sheet.SheetModel;
import com.selnotia.sheet.Workbook;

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
     * Query chosen through setQuery; in QUERY mode both checkMode and resolveSheet depend on it.
     */
    private SXQuery formulaQuery;
    private Mode mode;
    /**
     * True until bindSheet runs; while set, resolveSheet attaches a new cache instead of comparing
     * with the baselines.
     */
    private boolean dirty;
    private TypedList recordList;
    private SheetImpl activeRecord;
    private SheetImpl editing;
    private FormulaContent range;
    /**
     * Range recorded by bindSheet, compared by reference with range in resolveSheet.
     */
    private FormulaContent pendingRange;
    /**
     * Last parse result, passed back into the next parseFormula call.
     */
    private CellRefResult pendingFormula;
    /**
     * Copy of the area given at construction, or null; currentRange derives the default range from
     * it.
     */
    private final CellRect undoTarget;

    protected QueryController(SheetModel sheet, RangeArea2 undoTarget) {
        this.sheet = sheet;
        this.mode = Mode.RANGE;
        this.dirty = true;
        this.editing = null;
        this.range = null;
        this.formulaQuery = null;
        // Every pivot range in the book is listed, and the first becomes the record that EXISTING
        // mode shares; with none, activeRecord stays null and setMode rejects EXISTING.
        this.recordList = new TypedList(SheetImpl.class);
        collectRecords(getBook(), recordList);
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
        return sheet.getBook();
    }

    /**
     * The pivot tables of the book, whose caches a new table can share.
     */
    private static void collectRecords(Workbook book, TypedList list) {
        for (int i = 0; i < book.getSheetCount(); i++) {
            SheetModel model = book.getSheet(i);
            for (int j = 0; j < model.getPivotRangeCount(); j++) {
                list.add(model.findPivotRange(j));
            }
        }
    }

    private FormulaEvaluator getTool() {
        return getBook().getCalcEngine();
    }

    /**
     * Without a sheet the anchor is built from the span alone; with one it is tied to that sheet
     * and this book.
     */
    private CellAnchor makeRange(Sheet sheet, int row0, int col0, int row2, int col2) {
        CellRect range = new CellRect(row0, col0, row2, col2);
        if (sheet == null) {
            return getTool().toAnchor(new CellSpan(range));
        } else {
            return getTool().toAnchor((com.selnotia.sheet.SheetImpl)sheet, getBook(), new CellSpan(range));
        }
    }

    /**
     * Returns null when there is no undo target or no usable data in it, and setRangeRef turns
     * that null into INVALID_RANGE.
     */
    public CellAnchor currentRange() {
        if (undoTarget != null) {
            // An empty target is passed on a copy to expandRangeToData, so the stored target is
            // untouched, and the result is used only if it is not empty.
            if (undoTarget.isEmpty()) {
                CellRect range = new CellRect(undoTarget);
                ((com.selnotia.sheet.SheetImpl)getSheet()).expandRangeToData(range, 0);
                if (!range.isEmpty()) {
                    return makeRange(getSheet(), range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol());
                }
            } else if (!((com.selnotia.sheet.SheetImpl)getSheet()).isRangeEmpty(undoTarget)) {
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

        // EXISTING needs at least one record from the constructor's list to share.
        if (mdata == Mode.EXISTING && recordList.size() == 0) {
            throw new PivotException(PivotException.NO_SOURCE);
        }
        mode = mdata;
        endEdit();
    }

    public void setQuery(SXQuery query) throws PivotException {
        beginEdit();

        try {
            // The mode is switched first, so if setMode throws, the stored query is left
            // unchanged.
            setMode(Mode.QUERY);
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
            if (anchor == null) {
                throw new PivotException(PivotException.INVALID_RANGE);
            }
            // The range is resolved before the mode changes, so an unresolvable anchor throws and
            // leaves the mode as it was.
            range = resolveRange(getBook(), getSheet(), anchor);
            setMode(Mode.RANGE);
        } finally {
            endEdit();
        }
    }

    private void applyFormula(String formula, ParseOptions flags) throws BookException {
        // The parse result is kept in pendingFormula, and its formula goes through the same path
        // as a direct setRangeRef call.
        pendingFormula = getSheet().parseFormula(formula, 0, 0, 1076887554, pendingFormula, flags);
        setRangeRef(pendingFormula.formula);
    }

    public void setFormula(String formula) throws BookException {
        beginEdit();
        try {
            applyFormula(formula, getBook().getModule().getParseContext(536870912).parseOptions);
        } finally {
            endEdit();
        }
    }

    protected void checkMode() throws BookException {
        // QUERY mode with no query chosen is an error; other modes pass.
        if ((mode == Mode.QUERY) && (formulaQuery == null)) {
            throw new PivotException(PivotException.NO_QUERY);
        }
    }

    private void attachSheetData(SheetImpl record, SheetData data) throws BookException {
        Workbook book = record.getBook();
        // The new cache is registered with the book before the record points to it.
        book.addPivotCache(data);
        record.setCache(data);
        record.flushSelection();
    }

    /**
     * Gives editing a cache of its own with the new content, leaving the cache it had to the
     * other tables that share it.
     */
    private SheetImpl splitSheet(SheetImpl editing, FormatApplier how) throws BookException {
        SheetData data = new SheetData(editing.getBook());
        data.setContent(how);
        attachSheetData(editing, data);
        return editing;
    }

    /**
     * The cells a reference formula names, as the source of a cache: the formula's text gives the
     * sheet (the given one when it names none) and the range.
     */
    static FormulaContent resolveRange(Workbook book, SheetModel sheet, CellAnchor anchor) throws PivotException {
        // Compiles the anchor back to formula text, for example ='My ''Q'' Data'!$A$1:$C$9, which
        // is then split by hand.
        com.selnotia.core.ArrayFormula text = book.getCalcEngine().compile(anchor, book,
                sheet instanceof com.selnotia.sheet.SheetImpl ? (com.selnotia.sheet.SheetImpl) sheet : null, 0, 0, null);
        if (text == null) {
            throw new PivotException(PivotException.INVALID_RANGE);
        }
        String ref = text.toString();
        if (ref.startsWith("=")) {
            ref = ref.substring(1);
        }
        SheetModel target = sheet;
        // The last '!' separates the sheet name from the cells; without one, the given sheet is
        // used.
        int bang = ref.lastIndexOf('!');
        if (bang >= 0) {
            String name = ref.substring(0, bang);
            // A quoted name loses its outer quotes and doubled quotes collapse, so 'My ''Q'' Data'
            // becomes My 'Q' Data, and the cell part becomes A1:C9 once the dollar signs are
            // removed.
            if (name.length() > 1 && name.charAt(0) == '\'' && name.charAt(name.length() - 1) == '\'') {
                name = name.substring(1, name.length() - 1).replace("''", "'");
            }
            target = book.findSheet(name);
            ref = ref.substring(bang + 1);
        }
        // An unknown sheet name, or a null given sheet when the text names none, is rejected.
        if (target == null) {
            throw new PivotException(PivotException.INVALID_RANGE);
        }
        CellSpan span = new com.selnotia.core.RefParser().parse(ref.replace("$", ""));
        if (span == null) {
            throw new PivotException(PivotException.INVALID_RANGE);
        }
        return new FormulaContent(target, span);
    }

    /**
     * Resolves the record data for the defined editing source according to the current settings.
     * @return the record to use.
     */
    protected SheetImpl resolveSheet(SheetImpl editing) throws BookException {
        Workbook book = editing.getBook();
        if (this.mode == Mode.RANGE) {
            // With no range set yet, the default comes from currentRange, and setRangeRef throws
            // if there is none.
            if (range == null) {
                // resolve range from the target area
                setRangeRef(currentRange());
            }
            // A dirty controller attaches a new cache built on the range; a bound one splits off a
            // cache only when the range object differs from the one bound.
            if (dirty) {
                attachSheetData(editing, new SheetData(book, range));
            } else if (range != pendingRange) {
                editing = splitSheet(editing, range);
            }

        } else if (this.mode == Mode.QUERY) {
            // Query source and cache are wired both ways: the cache holds the source as content,
            // and the source reports to the cache as its listener.
            if (dirty) {
                QueryDataSource query = QueryDataSource.create(book, null, null, null);
                query.attachQuery(formulaQuery);
                SheetData source = new SheetData(book);
                source.setContent(query);
                query.setListener(source);
                attachSheetData(editing, source);
            } else if (formulaQuery != query) {
                QueryDataSource source = QueryDataSource.create(book, null, null, null);
                source.attachQuery(formulaQuery);
                editing = splitSheet(editing, source);
                source.setListener(editing.getCache());
            }

        } else if (this.mode == Mode.EXISTING) {
            // The editing record's calc resolves a cache from the active record's calc and cache,
            // and the editing record is then notified of it; nothing happens when editing is the
            // active record itself.
            if (activeRecord != editing) {
                CalcContext claim = activeRecord.getCalc();
                SheetData original = activeRecord.getCache();
                SheetData found = editing.getCalc().resolveData(claim, original);
                editing.setCache(found);
                found.fireListener(editing);
            }
        }
        return editing;
    }

    protected void bindSheet(SheetImpl delegate) {
        SheetData data = delegate.getCache();
        FormatApplier source = data.getContent();
        // The mode comes from the cache, and only a RANGE or QUERY source is copied into the
        // fields.
        this.mode = data.calcMode();
        this.dirty = false;
        this.editing = delegate;
        if (mode == Mode.RANGE) {
            range = (FormulaContent)source;
        } else if (mode == Mode.QUERY) {
            formulaQuery = ((QueryDataSource)source).getQuery();
        }
        // Baselines for the reference checks in resolveSheet.
        pendingRange = range;
        query = formulaQuery;
    }

}
