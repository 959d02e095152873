/*
 * Holds a workbook's sheets in order and hands out its calculation engine, which is created on
 * first use. Instances come only from the static pool through getInstance, because the constructor
 * is private. The class also implements the engine interface itself, with methods that do nothing,
 * return null or throw. That object becomes the engine when building the calculation engine fails,
 * and pause, resume, invalidate and recalculate forward only to a separate engine. RecalcWorker
 * repeatedly refreshes the scheduled rows of one target on the context's executor, and removing a
 * sheet cancels it when it targets that sheet.
 */
package com.selnotia.biff;

import com.selnotia.formula.CellRef;
import com.selnotia.picture.CellView;
import com.selnotia.chart.SheetInfo;
import com.selnotia.rangeops.FilterVisitor;
import com.selnotia.formula.LoadOptions;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.CalendarSystem;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable;
import com.selnotia.util.Copyable2;
import com.selnotia.util.MatrixCell;
import com.selnotia.util.Matrix;
import com.selnotia.util.NestedArray;
import com.selnotia.util.ObjectPool;
import com.selnotia.util.StringParser;
import com.selnotia.util.TextBuffer;

/**
 * A workbook's contents.
 */
public class Workbook extends com.selnotia.util.CopyableBase 
                     implements WorkbookEngine {
    
    /** The calculation running in the workbook, for the formulas evaluated during it. */
    public final com.selnotia.formula.CalcRef calcContext = new com.selnotia.formula.CalcRef();

    /**
     * Private: the pool's create override is the only place a Workbook is built, and the owner is
     * kept as context for name lookup and background work.
     */
    private Workbook(CacheOwner owner) {
        
        context = owner;
        sheets = new NestedArray(BiffBook.class);
    }
    
    
    /**
     * A Workbook cannot be produced as a copy through this hook, and copyContents throws in the
     * same way.
     */
    @Override
    protected Copyable2 createCopy(CopyInfo copyinfo) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    protected void copyContents(Constraint constraint, CopyInfo copyinfo) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    protected void copyFrom(Copyable source, CopyInfo copyinfo, boolean prepare) {
    		
    		// After the base copy, settings move from the source's engine, but only when this
    		// workbook already has an engine. getEngine on the source creates the source's engine
    		// if it had none, and the cast requires the source to be a Workbook.
    		super.copyFrom(source, copyinfo, prepare);
    	    
        if (engine != null) {
            engine.copySettings(((Workbook)source).getEngine(), copyinfo);
        }
    }
    
    /**
     * Package-private factory that returns whatever the pool gives for owner; any new object comes
     * from create below.
     */
    static Workbook getInstance(CacheOwner owner) {
        
        return (Workbook) pool.get(owner);
    }
    
    /**
     * Static, so this one pool serves every Workbook.
     */
    private static ObjectPool pool = new ObjectPool() {
        
        @Override
        protected Object create(CacheOwner owner) {
            return new Workbook(owner);
        }
    };
    
    /**
     * Borrows a parser for the name from the context and gives it back before returning the sheet,
     * or null.
     */
    public BiffBook getSheetByName(String sheetname) {
        
        StringParser name = context.acquireName(sheetname);
        BiffBook sheet = findSheet(name);
        context.releaseName(name);
        return sheet;
    }
    
    /**
     * Checks by identity, scanning from the last sheet down. Sheets flagged deleted still count
     * here, unlike in findSheet.
     */
    public boolean containsSheet(BiffBook sheet) {
        
        int i = sheets.size();
        while (i-- > 0) {
            if (sheet == getSheetAt(i)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Get the sheet with the specified name.
     */
    public BiffBook findSheet(StringParser name) {
        
        // Makes up to two passes over the sheets, first with collapsed true and then with false. A
        // match in the first pass wins even over an earlier sheet that would only match in the
        // second. Deleted sheets are skipped, and null comes back when neither pass matches.
        boolean collapsed = true;
        int sheetcount = sheets.size();
        while (true) {
            for (int i = 0 ; i < sheetcount; i++) {
                BiffBook sheet = getSheetAt(i);
                if (!sheet.deleted && 
                    sheet.matchesName(name, collapsed)) 
                {
                    return sheet;
                }
            }
            if (collapsed == false) {
              return null;
            } else {
              collapsed = false;
            }
        }
    }
    
    /**
     * Get the nth sheet.
     */
    public BiffBook getSheetAt(int n) {
        
        // n must be a valid index into sheets; the stored element is cast to BiffBook.
        return (BiffBook) sheets.get(n);
    }
    
    /**
     * Appends without checking for a duplicate or a name clash.
     */
    void addSheet(BiffBook sheet) {
        
        sheets.add(sheet);
    }
    
    /**
     * Includes sheets flagged deleted, which findSheet skips.
     */
    public int getSheetCount() {
        
        return sheets.size();
    }
    
    public WorkbookCache getCache() {
        
        return cache;
    }
    
    void removeSheet(BiffBook sheet) {
        
        // The worker is stopped first so that it does not go on refreshing rows of the sheet being
        // removed.
        if (recalcWorker.getSheet() == sheet) {
            recalcWorker.cancel();
        }
        int sheetcount = sheets.size();
        // Only the first identical entry is removed. A sheet that is not in the list leaves the
        // list as it was, but invalidation and recalculation still run.
        for (int i = 0; i < sheetcount; i++) {
            if (sheet == getSheetAt(i)) {
                sheets.remove(i, 1);
                break;
            }
        }
        
        // Both calls reach only a separate engine; when the workbook is its own engine they do
        // nothing.
        invalidateAll();
        recalculate();
    }
    
    /**
     * Reused by getCalcState rather than replaced.
     */
    CopyContext calcState;
    
    CacheOwner context;
    
    NestedArray sheets;
    
    WorkbookCache cache;
    
    /**
     * Volatile so that the unlocked check in getEngine sees an engine only after onWorkbookChanged
     * has run on it.
     */
    volatile WorkbookEngine engine;
    
    //################################
    //# #WorkbookEngine-based implementation
    //################################
    
    /**
     * Get the default calculation engine.
     */
    public final WorkbookEngine getEngine() {
        
        // Created lazily on first use. If building CalcEngine throws anything, an Error included,
        // the workbook's own engine methods are used instead.
        if (engine != null) {
            return engine;
        }
        
        // Locks on the runtime class, so engine creation is serialized across all workbooks of
        // that class, not only this one.
        synchronized (getClass()) {
            // Checked again under the lock, because another thread may have set the engine between
            // the first check and taking the lock.
            if (engine != null) {
                return engine;
            }
            WorkbookEngine created;
            try {
            	created = new com.selnotia.formula.calc.CalcEngine();
            } catch (Throwable e) {
            	// With this fallback, engine calls land on the workbook's own methods below.
            	created = this;
            }
            // Tells the new engine which workbook and context it serves, once, right after
            // creating it, before another thread can take it from the field.
            created.onWorkbookChanged(this, context);
            // Assigned only after onWorkbookChanged, so no other thread can see an engine that has
            // not yet been told its workbook.
            engine = created;
        }
        return engine;
    }

    /**
     * From here on are the workbook's own engine methods, used when it is its own engine; most do
     * nothing or return null.
     */
    public void setAutoCalc(boolean autoCalc) {
    }

    public void awaitRecalcAsync(BiffBook sheet, boolean forceTriggered, boolean isResultListener) 
    throws InterruptedException 
    {       
    }
    
    /**
     * Returns at once, because the fallback has no recalculation to wait for.
     */
    public void awaitRecalc(BiffBook sheet, boolean forceTriggered, boolean isResultListener) 
    throws InterruptedException 
    {  
    }
    
    /**
     * The engine != this test stops the call from coming back into this method and recursing
     * without end when the workbook is its own engine. With no engine yet, nothing happens.
     */
    public void pauseRecalc() {
        if (engine != null && 
            engine != this) 
        {
            engine.pauseRecalc();
        }
    }
    /**
     * Follows the same forwarding rule as pauseRecalc.
     */
    public void resumeRecalc() {
        if (engine != null && 
            engine != this) 
        {
            engine.resumeRecalc();
        }
    }
    public void onCellPosition(SheetData cell, int oldrow, int oldcol) {
    }
    public void onSheetChanged(BiffBook sheet) {
    }
    /**
     * All four createEvent overloads return null here.
     */
    public CalcTask createEvent(Evaluation source, SheetData address, int flag, int column, boolean from) {
        return null;
    }
    public CalcTask createEvent(Evaluation source, SheetData address, int row, int scope, boolean addr, boolean ref) {
        return null;
    }
    public CalcTask createEvent(String tag, SheetData address, int flag, int column, boolean from, CalendarSystem cs) {
        return null;
    }
    public CalcTask createEvent(Evaluation source, SheetData address, CellRef ref) {
        return null;
    }
    public void onRangeChanged(BiffBook sheet, int row1, int col1, int row2, int col2, int inserted, int shift, BiffBook target, int row3, int col3, int row4, int col4, int row5, int col5, int flags) {
    }
    public void onEvent(SheetEvent event) {
    }
    public void onRowsChanged(BiffBook sheet, int[] rows) {
    }

    public void onRangeInvalidated(BiffBook sheet, int row, int col, int count) {
    }

    public void onLinkChanged(BiffBook sheet, BiffBook extern, SheetData[] list) {
    }

    public void flush() {
    }
    public CellRecord.Builder newResultBuilder() {
        return new CellRecord.Builder();
    }
    /**
     * Keeps only address and style; row, column and recipe are ignored.
     */
    public CellRecord createResult(SheetData address, CellFormat style, 
                                        int row, int column, Evaluation recipe) {
        return new CellRecord(address, style);
    }
    public String formatValue(int style, short value) {
        return null;
    }
    public CellView createCellView(BiffBook sheet, short style, boolean load) {
        return null;
    }
    
    /**
     * One of the few fallback methods that builds a real object, a new SheetView on each call.
     */
    public SheetView createSheetView(BiffBook sheet) {
        return new SheetView(sheet);
    }
    
    public CalcTask createPendingTask() {
        return null;
    }
    public SheetInfo createSheetInfo(BiffBook sheet, short style, boolean load) {
        return null;
    }
    /**
     * Does nothing, so the call in getEngine has no effect when the workbook becomes its own
     * engine.
     */
    public void onWorkbookChanged(Workbook workbook, CacheOwner owner) {
    }
    public void onSheetActivated(BiffBook sheet) {
    }

    public void onSheetDeactivated(BiffBook sheet) {
    }
    /**
     * Follows the same forwarding rule as pauseRecalc.
     */
    public void invalidateAll() {
        if (engine != null && 
            engine != this) 
        {
            engine.invalidateAll();
        }
    }
    /**
     * Evaluators need a separate engine. The next four methods throw
     * UnsupportedOperationException, and the reference, name, formula and function ones throw
     * RangeException with UNSUPPORTED.
     */
    public Evaluation evaluateExpression(CellRange2 range) {
        throw new UnsupportedOperationException();
    }
    public Evaluation evaluateAt(SheetData address, BiffBook cursor, CellRange2 location) {
        throw new UnsupportedOperationException();
    }
    public Evaluation evaluateEvent(SheetEvent event) {
        throw new UnsupportedOperationException();
    }
    public Evaluation evaluateRange(BiffBook sheet, BiffBook extern, SheetEvent event) {
        throw new UnsupportedOperationException();
    }
    public Evaluation evaluateRef(MatrixCell ref) throws RangeException {
        throw new RangeException(RangeException.UNSUPPORTED);
    }
    public Evaluation evaluateName(Matrix tag) throws RangeException {
        throw new RangeException(RangeException.UNSUPPORTED);
    }
    public Evaluation evaluateFormula(String formula, BiffBook sheet, SheetData address, int flag, int column, int style, short[] refs, CalendarSystem cs)
    throws RangeException 
    {
        throw new RangeException(RangeException.UNSUPPORTED);
    }
    public Evaluation evaluateFormula(StringParser formula, BiffBook sheet, SheetData address, int flag, int column, int style, short[] refs, CalendarSystem cs)
    throws RangeException 
    {
        throw new RangeException(RangeException.UNSUPPORTED);
    }
    public Evaluation evaluateFormula(StringParser formula, BiffBook sheet, SheetData address, int flag, int column, int style, short[] refs, CalendarSystem cs, boolean loose)
    throws RangeException 
    {
        throw new RangeException(RangeException.UNSUPPORTED);
    }
    public Evaluation evaluateFormula(StringParser formula, FormulaCaller xcall, BiffBook sheet, SheetData address, int flag, int column, int style, short[] refs, CalendarSystem cs) 
    throws RangeException 
    {
        throw new RangeException(RangeException.UNSUPPORTED);
    }
    public Evaluation evaluateFunction(TextBuffer formula, BiffBook sheet, SheetData address, int flag, int column, int style, short[] refs, CalendarSystem cs)
    throws RangeException 
    {
        throw new RangeException(RangeException.UNSUPPORTED);
    }
    public Evaluation evaluateFunction(TextBuffer formula, BiffBook sheet, CellRef ref, short[] refs, CalendarSystem cs) 
    throws RangeException 
    {
        throw new RangeException(RangeException.UNSUPPORTED);
    }
    /**
     * Follows the same forwarding rule as pauseRecalc.
     */
    public void recalculate() {
        if (engine != null && 
            engine != this) 
        {
            engine.recalculate();
        }
    }
    public TextBuffer createValue(Evaluation recipe, BiffBook sheet, SheetData address, int parts, int flag, CalendarSystem cs) {
        return null;
    }

    public TextBuffer createValue(Evaluation recipe, BiffBook sheet, SheetData address,
                                  int total, int offset, CalendarSystem cs, int parts, boolean flag) {
        return null;
    }
    
    public TextBuffer createValue(Evaluation recipe, BiffBook sheet, CellRef ref, CalendarSystem cs) {
        return null;
    }
    /**
     * Both createReference overloads are unsupported here as well.
     */
    public Dependent createReference(SheetData address, Evaluation recipe, boolean addr, boolean ref) {
        throw new UnsupportedOperationException();
    }
    public Dependent createReference(BiffBook sheet, String formula, CellRange2 range) {
        throw new UnsupportedOperationException();
    }
    
    public SheetLayout getSheetLayout(BiffBook sheet) {
        return null;
    }
    
    public SheetLayout getLayout(BiffBook sheet, LayoutFactory cells) {
        return null;
    }
    
    public FilterVisitor getCalcInfo() {
        return null;
    }
    
    public CacheOwner getContext() {
        return context;
    }
    
    /**
     * Returns the same CopyContext on every call and clears it on each call after the first, so a
     * caller must be done with the state from an earlier call before calling again.
     */
    public final CopyContext getCalcState() {
    
        if (calcState == null) {
            calcState = new CopyContext();
        } else {
            calcState.clear();
        }
        return calcState;
    }
    
    /**
     * Created along with the workbook; its thread starts only with the first schedule call.
     */
    RecalcWorker recalcWorker = new RecalcWorker();

    /**
     * state is 0 when nothing is scheduled, 1 after scheduleUpdate and 2 after scheduleRecalc.
     * phase -1 means cancelled and idle; otherwise it flips between 0 and 1 on each tick of run.
     * All writes to these fields happen under the worker's own monitor.
     */
    final class RecalcWorker implements Runnable {
        
        public short getState() {
            return state;
        }
        public BiffBook getSheet() {
            // Null before anything is scheduled and after cancel has cleared the target.
            return target != null ? target.book : null;
        }
        public SheetData getTarget() {
            return target;
        }
        /**
         * calcContext here is the worker's own CellRange2 field, which hides the workbook's public
         * calcContext, so these getters report the scheduled bounds.
         */
        public int getStartRow() {
            return calcContext.getFirstRow();
        }
        public int getStartColumn() {
            return calcContext.getFirstColumn();
        }
        public int getEndRow() {
            return calcContext.getLastRow();
        }
        public int getEndColumn() {
            return calcContext.getLastColumn();
        }
        public int getRowCount() {
            return calcContext.getRowCount();
        }
        public int getColumnCount() {
            return calcContext.getColumnCount();
        }
        public int getPhase() {
            return phase;
        }
        
        protected RecalcListener getListener() {
            return listener;
        }
        protected void setListener(RecalcListener listener) {
            this.listener = listener;
        }

        /**
         * Both schedule methods replace any earlier schedule and differ only in the state they
         * record.
         */
        public void scheduleRecalc(SheetData target, int start, int firstx, int end, int lastx) {
            enqueue((short) 2, target, start, firstx, end, lastx);
        }
        
        public void scheduleUpdate(SheetData target, int start, int firstx, int end, int lastx) {
            enqueue((short) 1, target, start, firstx, end, lastx);
        }
        
        public void cancel() {
          // Does nothing once cancelled, which phase -1 marks. Because phase starts at 0, the
          // first cancel, including the one inside the first enqueue, runs the body; with no
          // target at that point, render does nothing.
          if (phase >= 0) {
            synchronized (this) {
              if (state != 0) {
                releaseAll();
              }
              state = 0;
              phase = -1;
              // Renders while target is still set, so the target's rows get one last refresh
              // before the target is dropped.
              render();
              target = null;
              // Wakes the waiting thread, which sees phase -1 and goes back to waiting with no
              // timeout.
              if (running) {
                notify();
              }
            }
          }
        }
        
        private short state = 0; 
        private SheetData target;
        private RecalcListener listener;
        private CellRange2 calcContext = new CellRange2();
        private int phase = 0;
        private boolean cancelled = false;
        private boolean running = false;
        
        private void enqueue(short state, SheetData target, int firstrow, int firstcol, int lastrow, int lastcol)
        {
          synchronized (this) {

            // Cancels the earlier job first. cancel takes the same monitor again, which Java
            // allows because intrinsic locks are reentrant.
            if (phase >= 0) {
              cancel();
            }

            this.state = state;
            this.target = target;
            this.calcContext.setBounds(firstrow, firstcol, lastrow, lastcol);
            // Resetting phase to 0 undoes cancel's -1, so run goes back to ticking.
            this.phase = 0;

            // start the background thread on first use
            if (!running) {
              // Reset so that the loop in the new run does not end at once.
              cancelled = false;
              running = true;

              getContext().beginBackgroundWork();
              // The worker runs itself on the context's executor, and at most one run is active,
              // because running stays true until run exits.
              getContext().getExecutor().execute(this);
            }

            // Wakes run if it is waiting, so the new schedule takes effect without waiting out the
            // rest of a 125 ms pause.
            notify();

            // The first refresh happens here at once, on the caller's thread, before any tick.
            render();
          }
        }

        public void run() {
            
            // The monitor is held for the whole loop and released only inside wait, so schedule
            // and cancel calls get in while the thread waits.
            synchronized (this) {
                try {
                    while (!cancelled) {
                        // With phase -1 the thread waits until notified. Otherwise it waits up to
                        // 125 ms, and a notify can end that pause early.
                        do {
                            if (phase < 0) {
                                wait();
                            } else {
                                wait(125);
                            }
                        } while (phase < 0);
                        // tryLock keeps the worker from blocking on the context; when the lock is
                        // busy, this tick is skipped and phase stays the same.
                        if (!cancelled && getContext().tryLock()) {
                            try {
                            
                                // phase is 0 or 1 here, so XOR with 1 flips it: 0 becomes 1 and 1
                                // becomes 0.
                                phase ^= 1;
                                render();
                                
                            } finally {
                                // Unlocks in finally so that an exception in render still gives
                                // back the context lock.
                                getContext().unlock();
                            }
                        }
                    }
                } catch (InterruptedException e) {
                
                } finally {
                    // Cleared on any exit, whether by interruption or an exception, so the next
                    // enqueue starts a new run.
                    running = false;
                }
            }
        }

        private void render() {
            
            if (target != null) {
                
                // The refresh is bracketed by beginUpdate and endUpdate on the target's book, and
                // only the scheduled rows are passed, not the columns.
                target.book.beginUpdate();
                
                CellRange2 range = calcContext;
                target.refresh(range.getFirstRow(), range.getLastRow(), false, false, false);
                
                target.book.endUpdate();
            }
        }
        
        private void releaseAll() {
            
            // Releases every non-null row of the target, but only when the target's sheet is
            // loaded; with no target it does nothing.
            BiffBook sheet = getSheet();
            if (sheet != null) {
                if (sheet.isLoaded()) {
                    int rowcount = target.getRowCount();
                    for (int i = 0; i < rowcount; i++) {
                        if (target.getRow(i) != null) target.getRow(i).release();
                    } 
                }
            }
        }        
    }
    /**
     * Returns null, which copySettings then passes on to applySettings.
     */
    public LoadOptions getSettings() {
        return null;
    }
    public LoadOptions applySettings(LoadOptions data, BiffBook book){
        return null;
    }
}
