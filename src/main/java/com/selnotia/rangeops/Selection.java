package com.selnotia.rangeops;

import com.selnotia.biff.CellRange2;
import com.selnotia.biff.ControlBinding;
import com.selnotia.biff.ControlObj;
import com.selnotia.biff.CopyContext;
import com.selnotia.biff.Evaluation;
import com.selnotia.biff.RangeList;
import com.selnotia.biff.RangeListener;
import com.selnotia.biff.BiffReader;
import com.selnotia.biff.BiffRecordWriter;
import com.selnotia.biff.RefFormatter;
import com.selnotia.biff.SheetData;
import com.selnotia.biff.SheetListener;
import com.selnotia.util.AbstractArray;
import com.selnotia.util.Base64Util;
import com.selnotia.util.Constraint;
import com.selnotia.util.Copyable;
import com.selnotia.util.Copyable2;
import com.selnotia.util.AbstractCopyable;
import com.selnotia.util.CopyInfo;
import com.selnotia.core.TaskQueue;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

/**
 * Manages the AutoFilter cells of a sheet.
 */
public class Selection extends AbstractCopyable implements Runnable {
    /**
     * The cell range list for the current selection(s).
     */
    private final transient RangeList rangeList = new RangeList();
    /**
     * Transient range used for non-persistent operations.
     */
    private final transient CellRange2 scratchRange = new CellRange2();
    /**
     * The parent sheet.
     */
    private final transient SheetData sheet;
    private transient RangeCopier sheetRef;
    private transient HiddenRowFilter rowCursor;
    /**
     * Cached set of matching rows.
     */
    private transient SortedIntSet cachedTarget;
    private transient Evaluation undoSnapshot;
    private transient Evaluation redoSnapshot;
    /**
     * Set when a rebuild of the filter cells is pending.
     */
    private transient boolean running;
    /**
     * Set while this task is queued.
     */
    private transient boolean queued;
    /**
     * The internal selection handler.
     */
    private final SelectionHandler handler;
    /**
     * The list of AutoFilter cells. 
     */
    private final AutoFilter.FilterArray cells = new AutoFilter.FilterArray();
    /**
     * Cached data range.
     */
    private final CellRange2 pending = new CellRange2();
    /**
     * Returned by hasSelection() when there are no filter cells.
     */
    private boolean dirty = false;
    private boolean visible = true;
    private boolean locked = false;
    /**
     * Cached first filter range.
     */
    private CellRange2 lastRange;
    private boolean fresh = true;
    private int anchorRow;
    /**
     * The cursor interface.
     */
    private transient SelectionCursor cursor;

    /**
     * The cursor for Selections.
     */
    protected class SelectionCursor extends AbstractArray implements IntCursor {

        /**
         * Lock the sheet to prevent other users from access.
         */
        public final void lockSheet() {
            Selection.this.sheet.lock();
        }

        /**
         * Release access locks for the sheet.
         */
        public final void unlockSheet() {
            Selection.this.sheet.unlock();
        }

		/**
		 * Returns the number of filter cells, read under the sheet lock; it does not advance
		 * anything.
		 */
		public int next() {
			 lockSheet();
             int r = getCellCount();
             unlockSheet();
             return r;			
		}
		
		/**
		 * Runs commitAll, which also detaches the handler, while holding the sheet lock.
		 */
		public void commit() throws XlsException {
            lockSheet();
            try {
                commitAll();
            } finally {
                unlockSheet();
            }
		}

		/**
		 * The cursor holds no state of its own: the copy of a cursor is the cursor of its
		 * selection.
		 */
		public com.selnotia.util.Copyable newInstance(CopyInfo copyInfo) {
			return this;
		}
    }

    /**
     * Public class for the selection listener.
     */
    public class SelectionHandler extends RangeListener {
        /**
         * Get the listener for further notification.
         *
         * @return The listener.
         */
        @Override
        public SheetListener getListener(CopyInfo cI) {
            // A copy within the same context keeps this handler; otherwise notices go to the
            // handler of the target sheet's selection.
            if (cI.isSameContext())
                return this;
            return ((CopyContext)cI).getTarget().getSelection().handler;
        }

        /**
         * Handle mutation notification of the sheet.
         */
        @Override
        protected void rangeChanged() {
            // The anchor follows the handler's first row, and the rebuild runs later on the task
            // queue, not here.
            anchorRow = getRow1();
        	markRunning();
        }

        /**
         * Handle mutation notification of the sheet.
         */
        @Override
        protected void rangeDeleted() {
            // Passing false keeps the handler attached; a failed commit is dropped.
            try {
                Selection.this.commit(false);
            } catch (XlsException e) {}
        }

        /**
         * Override to screen out pre-mutation notifications.
         *
         * @param smn Sheet Mutation Notification.
         * @return a boolean.
         */
        @Override
        public boolean accepts(short smn) {
            // Beyond the base test, only notifications with bit 0x04 set get through.
            return super.accepts(smn) && (smn & 0x04) != 0;
        }

        /**
         * Handler constructor.
         */
        SelectionHandler() {
            // Starts with a 0,0,0,0 range; updateCache sets the real header range before
            // attaching.
            super(Selection.this.sheet, 0, 0, 0, 0, Selection.this.redoSnapshot, 124);
        }
    }

    /**
     * Copy constructor.
     */
    protected Selection(Selection I, CopyInfo cI) {
        super(I, cI);
        // The sheet is copied through cI, so the copy refers to the copied sheet.
        sheet = (SheetData)Base64Util.copyObject((Copyable)I.sheet, cI);
        handler = new SelectionHandler();
    }

    /**
     * Constructor.
     */
    public Selection(SheetData sheet) {
        this.sheet = sheet;
        handler = new SelectionHandler();
    }

    /**
     * Copy the selection.
     */
    @Override
    public Copyable2 createCopy(CopyInfo cI) {
        return new Selection(this, cI);
    }

    /**
     * Copy the selection.
     */
    @Override
    public void copyFrom(Constraint source, CopyInfo cI) {
        // Persistent state is copied first; the transient caches are then cleared, so they are
        // rebuilt against the new sheet.
        Selection S = (Selection)source;
        pending.copyFrom(S.pending);
        handler.copy(S.handler, cI);
        cells.copy(S.cells, cI);
        dirty = S.dirty;
        visible = S.visible;
        locked = S.locked;
        lastRange = (CellRange2)Base64Util.copyValue(S.lastRange, cI);
        fresh = S.fresh;
        anchorRow = S.anchorRow;
        super.copyFrom(source, cI);
        rowCursor = null;
        sheetRef = null;
        cachedTarget = null;
        undoSnapshot = null;
        redoSnapshot = null;
    }

    /**
     * Retrieve the parent sheet.
     */
    protected final SheetData getSheet() {
        return sheet;
    }

    /**
     * Retrieve the cell count.
     *
     */
    public int getCellCount() {
        return cells.size();
    }

    /**
     * Retrieve the specified cell.
     *
     */
    public final AutoFilter getCell(int index) {
        return cells.get(index);
    }

    protected int indexOf(AutoFilter autoFilter) {
        return cells.indexOf(autoFilter);
    }

    /** The column filters, in the order of the columns of the filter range. */
    protected AutoFilter.FilterArray getFilters() {
        return cells;
    }

    /**
     * Sets range to the data range of the filter (its header row and the rows of the list below
     * it), as collectRange reads and keeps it.
     */
    protected void fillRange(CellRange2 range) {
        collectRange(range);
    }

    /**
     * Rows reach fF through SortedIntSet.insertRows, so the result holds only rows that match
     * every non-empty cell except cellA. A cell whose range or criteria fail is skipped and does
     * not narrow the set.
     */
    protected SortedIntSet buildTargets(int cellA) {
        int rh = 0;
        SortedIntSet fF = ensureTargets();
        // collect the rows of all non-empty cells except cellA
        fF.reset();
        rh = getCellCount();
        for (int i = 0; i < rh; i++) {
            if (i == cellA)
                continue;
            AutoFilter cell = getCell(i);
            if (!cell.isEmptyFilter()) {
                try {
                    cell.applyRange(scratchRange);
                    fF.setFormula(sheet, scratchRange.toString());
                    FilterQuery fV = fF.newPlan(cell.getCriteria1().value,
                        cell.getCriteria2().value, cell.getHolder().getOperator(),
                        cell.isSkipBlank());
                    fF.applyPlan(fV);
                } catch (XlsException e) {} // ignore
            }
        }
        return fF;
    }

    /**
     * One set per selection is reused, so each buildTargets call overwrites the result of the
     * previous one.
     */
    private SortedIntSet ensureTargets() {
        if (cachedTarget == null)
            cachedTarget = new SortedIntSet();
        return cachedTarget;
    }

    /**
     * Find the (cached) CellRangeEntry for a ControlObj.
     */
    public ControlBinding findEntry(ControlObj.ControlInfo r) {
        // Searches from the last cell. Returns null when no cell holds the control's record;
        // otherwise a new entry is made on each call.
        CellRangeEntry eO = null;
        for (int i = getCellCount() - 1; i >= 0; i--) {
            AutoFilter cell = getCell(i);
            if (cell.getFilterRecord() == r.record) {
                eO = new CellRangeEntry(cell, r); // bind state to control
                break;
            }
        }
        return eO;
    }

    /**
     * The first call after resetRows reads the data range below anchorRow and caches it in
     * pending; later calls return that copy.
     */
    protected void collectRange(CellRange2 range) {
        if (fresh) {
            sheet.getDataRange(range, anchorRow);
            pending.copyFrom(range);
            fresh = false;
        } else {
            range.copyFrom(pending);
        }
    }

    /**
     * Retrieve the first filter range of the sheet, or null.
     */
    public CellRange2 getFirstRange() {
        CellRange2 range = null;
        sheet.getFilterRanges(rangeList);
        if (rangeList.getCount() > 0)
            range = rangeList.getRange(0);
        return range;
    }

    /**
     * Marks every cell for rebuild and makes the next collectRange re-read the data range.
     */
    protected void resetRows() {
        int ch = getCellCount();
        if (ch > 0)
            for (int i = 0; i < ch; i++)
                getCell(i).markNeedsRebuild();
        fresh = true;
    }

    /**
     * Only support single range now.
     *
     * @param viewRow
     */
    public boolean containsRow(int viewRow) {
        // The header row itself is excluded. Example: with a filter range on rows 4..20, rows
        // 5..20 fit. lastRange stays cached until setDirty clears it.
        boolean fit = false;
        if (hasSelection()) {
            if (lastRange == null) {
                sheet.getFilterRanges(rangeList);
                if (rangeList.getCount() > 0)
                    lastRange = rangeList.getRange(0);
            }
            fit = lastRange != null
                && (viewRow >= lastRange.getRow1() + 1)
                &&(viewRow <= lastRange.getRow2());
        }
        return fit;
    }

    public boolean hasSelection() {
        // With no cells this returns the dirty flag; with cells it is true only if some cell has a
        // non-empty filter, and dirty is ignored.
        boolean pV = dirty; // default to last state
        if (getCellCount() > 0) {
            int rh = getCellCount();
            for (int i = 0; i < rh; i++) {
                pV = !getCell(i).isEmptyFilter();
                if (pV)
                    break;
            }
        }
        return pV;
    }

    /**
     * Read a selection.
     *
     * @param r the record reader.
     */
    public void readFrom(BiffReader r) throws Exception {
        // The record carries the cell index, so the cells must already exist through addCells.
        getCell(r.readShort() & 0xffff).readFrom(r);
    }

    /**
     * Add cellCount number of cells to the view.
     *
     * @param cellCount
     */
    public void addCells(int cellCount) {
        // Appends to the existing cells; nothing is cleared first.
        for (int i = 0; i < cellCount; i++)
            cells.add((Object) new AutoFilter(this));
    }

    /**
     * Clear all rows.
     */
    protected void clearRows() throws XlsException {
        // Cells are detached from the sheet before the list is emptied.
        clearCells(false);
        cells.clear();
    }

    /**
     * The handler range is cut down to the header row of the data range. Example: data on rows
     * 3..40, columns 1..5 leaves rows 3..3, columns 1..5.
     */
    private void updateCache() {
        if (getCellCount() > 0) {
            CellRange2 range = getFirstRange();
            if (range != null) {
                scratchRange.copyFrom(range);
                collectRange(scratchRange);
                scratchRange.setRow2(scratchRange.getRow1());
                handler.setRange(scratchRange);
                handler.attach(sheet, false);
            }
        }
    }

    /**
     * Create the filter of each cell.
     *
     * @param startRow the row of the filters.
     * @param headerRow the column of the first filter.
     */
    private void updateRows(int startRow, int headerRow) {
        // Cell i gets column headerRow + i; for example, headerRow 2 gives columns 2, 3 and 4 for
        // three cells.
        int rh = 0;
        rh = getCellCount();
        for (int i = 0; i < rh; i++)
            getCell(i).createFilter(startRow, headerRow + i);
    }

    private void clearCells(boolean r) throws XlsException {
        int rh = getCellCount();
        for (int i = 0; i < rh; i++) {
            AutoFilter cell = getCell(i);
            cell.detach(r);
        }
    }

    /**
     * Dropping lastRange makes the next containsRow re-read the filter range.
     */
    public void setDirty(boolean d) {
        dirty = d;
        lastRange = null;
    }

    protected void refreshSelection() throws XlsException {
        refresh(false);
    }

    /**
     * Refresh still-visible cells.
     */
    public void refresh(boolean aB) throws XlsException {
        // Unhides every row of the first filter range. With aB, each cell's record state and
        // filter are reset and the unhide is repeated.
        sheet.getFilterRanges(rangeList);
        setDirty(false);
        if (rangeList.getCount() > 0) {
            CellRange2 range = rangeList.getRange(0);
            sheet.setRowsHidden(range.getRow1(),
                range.getRow2(), false);
        }
        if (aB) {
            int rh = getCellCount();
            for (int i = 0; i < rh; i++) {
                AutoFilter cell = getCell(i);
                cell.getRecordView().setState(1, false);
                cell.resetFilter();
                refresh(false);
            }
        }
    }

    /**
     * Apply cell range.
     *
     * @param range a CellRange2.
     */
    public void applyRange(CellRange2 range) throws XlsException {
        // Rows are unhidden before the range is checked. anchorRow must be set before updateCache,
        // because collectRange reads it. One cell is added per column, so columns 2..6 give 5
        // cells.
        refreshSelection();
        checkRange(range);
        anchorRow = range.getRow1();
        int startRow = range.getCol1();
        addCells(range.getCol2()+1 - startRow);
        updateCache();
		isBefore(range.getRow1(),range.getCol1(),
				range.getRow1(),range.getCol2());
        sheet.repaint(false, false);
    }

    public void collectFirstRange() {
        CellRange2 range = getFirstRange();
        if (range != null) {
            scratchRange.copyFrom(range);
            collectRange(scratchRange);
        }
    }

    /**
     * True only when c1 > c2; the rows are not compared.
     */
    private boolean isBefore(int r1, int c1, int r2, int c2) {
        if (c1 <= c2)
        	return false;
        return true;
    }

    public void commitAll() throws XlsException {
        commit(true);
    }

    /**
     * Does nothing when there are no cells. With g true the handler is also detached, so no
     * further mutation notices arrive; rangeDeleted passes false to stay attached.
     */
    protected void commit(boolean g) throws XlsException {
        if (getCellCount() > 0) {

            clearRows();
            refresh(true);
            resetRows();
            if (g) {
                handler.detach(sheet, false);
            }
        }
    }

    /**
     * Does not throw: when the range is not inside the first filter range, or there is none, it
     * records action 13 with the range text.
     */
    protected void checkRange(CellRange2 range) throws XlsException {
        CellRange2 first = getFirstRange();
        if ((first == null) || !first.contains(range)) {
            TextBuffer ref = new TextBuffer();
            RefFormatter.appendSheetRange(sheet,
                range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2(), true, true, true, true, false, ref);
            sheet.recordAction(13, ref.toString());
        }
    }

    /**
     * Runs the background task.
     */
    public void run() {
        // The book's lock, the one the engine's calls hold, keeps the task apart from them.
        Object book = sheet.getBook();
        Object module = book instanceof com.selnotia.core.DocumentBase ? ((com.selnotia.core.DocumentBase) book).getModule() : null;
        com.selnotia.core.Sheet2 group = module instanceof com.selnotia.core.Sheet2 ? (com.selnotia.core.Sheet2) module : null;
        if (group != null)
            group.lock();
        try {
            runTasks();
        } finally {
            if (group != null)
                group.unlock();
        }
    }

    private void runTasks() {
        // The running flag acts as a cancel switch: a job posted and later cleared does nothing.
        // queued is cleared at the end, so the next markRunning can post again.
        sheet.lock();
        try {
            if (running) { // skip cancelled jobs
                runTask();
                running = false;
            }
        } catch (XlsException e) {
        } finally {
            queued = false;
            sheet.unlock();
        }
    }

    /**
     * Posts at most once while queued. With no task queue nothing is posted and running stays set.
     */
    private void scheduleRun() {
        if (!queued) {
            TaskQueue z = sheet.getBook().getContext().getTaskQueue();
            if (z != null) {
                synchronized (this) {
                    queued = true;
                }
                z.post(this);
            }
        }
    }
    
    private void markRunning() {
        running = true;
        // schedule the task unless it is already queued
        scheduleRun();
    }

    /**
     * Runs the task in the background.
     */
    private void runTask() throws XlsException {
        // Copies each cell's range index to its holder and finds the first gap between consecutive
        // indexes. Example: indexes 0, 1, 4 give eR = 2 and n = 2, so blank cells go in at 2 and
        // 3. Only that first gap is filled.
        clearCells(true);
        int pR = 0;
        int n = -1;
        int eR = 0;
        int LI = getCellCount();
        for (int i = 0; i < LI; i++) {
            AutoFilter cell = getCell(i);
            int range = cell.getRangeIndex();
            cell.getHolder().setRangeIndex(range);
            if (i > 0 && eR == 0) {// size of the first gap between range indexes
                eR = range - pR - 1;
                if (eR > 0)
                    n = i;
            }
            pR = range;
        }
        // fill the gap with new cells
        for (int i = 0; i < eR; i++) {
            AutoFilter cell = new AutoFilter(this);
            cells.insert(cell, n + i);
        }

        // Filters are rebuilt on anchorRow, starting at the handler's first column.
        updateRows(anchorRow,
            handler.getCol1());
        resetRows();

    }

    /**
     * Write a selection.
     *
     * @param aX the record writer.
     */
    public void write(BiffRecordWriter aX) throws Exception {
        // Writes record 0x9D with the cell count, then one record per cell; nothing is written
        // when there are no cells.
        int rh = getCellCount();
        if (rh > 0) {
            aX.beginRecord(0x9D);
            aX.writeShort((short)rh);
            aX.endRecord();
            for (int i = 0; i < rh; i++)
                getCell(i).writeRecord(aX, i);
        }
    }

    /**
     * Applies the criteria of the cells to the list: while some cell has criteria, the rows of
     * the list that match them all are shown and the others hidden (rowCursor hides them);
     * without criteria the rows are left as they are.
     */
    public void applyCriteria() throws XlsException {
        CellRange2 range = getFirstRange();
        if (range == null || !hasSelection())
            return;
        CellRange2 list = new CellRange2(range);
        collectRange(list);
        sheet.setRowsHidden(list.getRow1() + 1, list.getRow2(), false);
        SortedIntSet matched = buildTargets(-1);
        int[] rows = new int[list.getRowCount()];
        int count = 0;
        while (matched.hasRemaining())
            rows[count++] = matched.nextValue();
        if (rowCursor == null)
            rowCursor = new HiddenRowFilter();
        rowCursor.setFormula(sheet, list.toString());
        rowCursor.insertRows(count, rows);
    }

    /**
     * Mark all cells for rebuild.
     */
    public void flushRows() {
        resetRows();
    }

    /**
     * Created lazily; one cursor per selection.
     */
    public IntCursor getCursor() {
    	if (cursor == null) {
    		cursor = new SelectionCursor();
    	}
       return cursor;
    }

    public CellRange2 getRange() {
        return getFirstRange();
    }

}
