package com.selnotia.sheet;

import com.selnotia.lock.LockHolder;
import com.selnotia.sheet.filter.AutoFilter;
import com.selnotia.sheet.filter.FilterCopier;
import com.selnotia.sheet.pivot.CellLinker;
import com.selnotia.format.ParagraphMarks;
import com.selnotia.util.TextBuffer;
import com.selnotia.core.ArrayFormula;
import com.selnotia.core.BookException;
import com.selnotia.biff.CopyContext;
import com.selnotia.util.Copyable;
import com.selnotia.util.ObjectList;
import com.selnotia.core.ParseOptions;
import com.selnotia.core.Replicable;
import com.selnotia.util.Reusable;
import com.selnotia.util.ReusableBase;
import com.selnotia.core.Sheet2;

import java.util.Arrays;

/**
 * Calculation view over the ranges of one or more sheets.
 */
public class SheetCalc extends RangeSet {

    // Helper render buffer: avoid allocations
    private final transient ArrayFormula buffer = new ArrayFormula();
    
    // Fields
    private boolean flagged;
   
    /**
     * Nesting level of beginUpdate/endUpdate. While it is non-zero, invalidate() does nothing, so
     * every begin must be paired with an end.
     */
    private int depth;
    private DirectView calcView;
    private GuardedView guardedView;
    private CellLinker linker;
    private final SingleView singleView = new SingleView();
    private final ListView listView = new ListView();
    /**
     * Starts true so that the first refresh() builds the view routing.
     */
    private boolean needsRecalc = true;
    /**
     * Set by forceUpdate(). finishUpdate() restarts the active handler when no update is open, and
     * resetCore() clears the flag.
     */
    private boolean forced = false;
    private DrawingContainer sheetRef;
    private LockHolder lockHolder;
    /**
     * Handlers are kept in install order, and refresh() walks them in that order. The order
     * decides which handler gets the single view.
     */
    private final ObjectList handlers = new ObjectList(CellHandler.class);
    private CellView current;
    private CellHandler active;
    
    /**
     * Constructs a new SheetCalc tool with the sheet.
     * @param h the sheet.
     */
    public SheetCalc(Sheet2 h) {
        super(h);
        initHandler();
    }

    /** A range of no sheet yet, in the session of a book's context. */
    public SheetCalc(com.selnotia.core.BookContext context) {
        this(context.getModule() instanceof Sheet2 ? (Sheet2) context.getModule() : null);
    }

    /**
     * Convenience constructor with one model.
     * @param model the model
     */
    public SheetCalc(SheetModel model) {
        this(model.book.host);
        // Bracketed so that an invalidate() during addSheet does nothing.
        beginUpdate();
        addSheet(model);
        endUpdate();
    }

    /**
     * Convenience constructor with one model-range.
     * @param model the model
     * @param range the range
     */
    public SheetCalc(SheetModel model, CellRect range) {
        this(model);
        beginUpdate();
        addRange(range);
        endUpdate();
    }
    
    // Copy support
    protected SheetCalc(SheetCalc h, CopyContext context) {
        super(h, context);
       
        // Each copy gets its own linker as the first handler, before copyFrom copies the source
        // linker into it.
        initHandler();
    }

    @Override
    protected Replicable newCopy(CopyContext context) {
        return new SheetCalc(this, context);
    }
    
    @Override
    protected void copyFrom(Reusable src, CopyContext context) {
        beginUpdate();

        SheetCalc other = (SheetCalc) src;
        // Target views are created lazily, and only when the source has one.
        if (other.calcView != null) {
            other.calcView.copyTo(getCalcView(), context);
        }
        if (other.guardedView != null) {
            other.guardedView.copyTo(getGuardedView(), context);
        }
        linker.copy(other.linker, context);
        singleView.copy(other.singleView, context);
        listView.copy(other.listView, context);
        needsRecalc = other.needsRecalc;
        forced = other.forced;
        
        super.copyFrom(src, context);        
        sheetRef  = (DrawingContainer) FormulaWriter.copyOf((Copyable) other.sheetRef, context);
        lockHolder = (LockHolder) FormulaWriter.copyOf((Copyable) other.lockHolder, context);
        handlers.copyFrom(other.handlers, context);
        current = FormulaWriter.copyOf(other.current, context);
        active = FormulaWriter.copyOf(other.active, context);
        endUpdate();
    }
    
    // Internal updates
    @Override
    protected void invalidate() {
        // Inside an update the call is dropped, not deferred. endBatch() invalidates once when the
        // outermost batch closes.
        if (!isUpdating()) {
            resetView();
            needsRecalc = true;
        }
    }
    
    // ============ Model ======================= //
    
    /**
     * Tests if any range contains the cell.
     * @param row the row index.
     * @param col the column index.
     * @return true if a range contains the cell.
     */
    public boolean containsCell(int row, int col) {
        for (int i = 0; i < getRangeCount(); i++) {
            if (getRange(i).contains(row, col)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Tests if the sheet contains the sheet model.
     * @param model the sheet model to compare.
     * @return true if the sheet contains the model.
     */
    public boolean containsSheet(SheetModel model) {
        for (int i = getSheetCount(); i-- > 0;) {
            if (getSheet(i) == model) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns the minimum column index, which the sheet covers.
     * @return the minimum column index, or 32767 without ranges.
     */
    public int minCol() {
        int result = 32767;
        for (int i = getRangeCount(); i-- > 0;) {
            RangeArea2 area = getRange(i);
            if (area.getFirstCol() < result) {
                result = area.getFirstCol();
            }
        }
        return result;
    }
    
    /**
     * Returns the maximum column index, which the sheet covers.
     * @return the maximum column index, which is non-negative.
     */
    public int maxCol() {
        // With no ranges 0 is returned, the same as for a range ending at column 0.
        int result = 0;
        for (int i = getRangeCount(); i-- > 0;) {
            RangeArea2 area = getRange(i);
            if (area.getLastCol() > result) {
                result = area.getLastCol();
            }
        }
        return result;
    }    
    
    /**
     * Renders the top-left cell of the first range to the array buffer.
     * 
     * <p>This methods does not perform any calculation or update.
     * Only the actual contents are rendered to the buffer.
     * 
     * @param buffer the array buffer to fill
     */
    public void renderFirstRow(ArrayFormula buffer) {
        // Needs at least one range and one sheet. Only the first range and the first sheet are
        // read.
        RangeArea2 area = getRange(0);
        SheetModel model = getSheet(0);
        model.getCellFormulaText(area.getFirstRow(), area.getFirstCol(), true, buffer);
    }
        
    /**
     * Returns the minimum row index, which the sheet covers.
     * @return the minimum row index, or 1073741823 without ranges.
     */
    public int minRow() {
        int result = 1073741823;
        for (int i = getRangeCount(); i-- > 0;) {
            RangeArea2 area = getRange(i);
            if (area.getFirstRow() < result) {
                result = area.getFirstRow();
            }
        }
        return result;
    }
    
    /**
     * Returns the maximum row index, which the sheet covers.
     * @return the maximum row index, which is non-negative.
     */
    public int maxRow() {
        // With no ranges 0 is returned, the same as for a range ending at row 0.
        int result = 0;
        for (int i = getRangeCount(); i-- > 0;) {
            RangeArea2 area = getRange(i);
            if (area.getLastRow() > result) {
                result = area.getLastRow();
            }
        }
        return result;
    }    
    // ==================== Sheet ========================== //
    
    /**
     * Sets the cell formula text.
     * @param formula the cell formula text
     * @return flags of the set operation
     * @throws CalcException if the calculation fails
     * @throws BookException if the book modification fails
     */
    public int renderTo(ArrayFormula formula) throws CalcException, BookException {
        return renderWith(formula, null);
    }
    
    /**
     * Sets the cell formula text.
     * @param formula the cell formula text
     * @param marks the marks of the formula text, or null
     * @return flags of the set operation
     * @throws CalcException if the calculation fails
     * @throws BookException if the book modification fails
     */
    public int renderWith(ArrayFormula formula, ParagraphMarks marks) throws CalcException, BookException {
        // Null when no lock holder is bound. On success the handle goes to the lock holder; on a
        // CalcException or BookException it is disposed instead.
        ObjectHandle lock = createLock(1073741915);
        int result = 0;
        try {
            ParseOptions po = getHost().getParseOptions();    
            RangeArea2 area = getRange(0);
            int row = area.getFirstRow();
            int col = area.getFirstCol();
        
            // Only the top-left cell of the first range is checked, and that cell receives the
            // formula on every sheet.
            checkLockedRange(row, col, row, col, (short) 11);
            if (marks != null) {
                // Map the marks into the book first
                for (int i = 0; i < marks.getCount(); i++) {
                    // Marks are remapped in place, so the caller's marks hold book marks
                    // afterwards.
                    marks.setMark(i, getSheet(0).getBook().mapMark(marks.getMark(i)));
                }
                // Wrap the formula with its marks
                formula = new TextBuffer(formula, marks);
            }
            // Set the formula in every sheet
            for (int i = 0; i < getSheetCount(); i++) {
                SheetModel model = getSheet(i);
                int f = model.setFormula3(getSheetRef(), po, row, col, formula);
                // Flags from all sheets are OR-ed, so a bit set by any one sheet shows in the
                // result.
                result |= f;
            }
        } catch (CalcException ex) {
            if (lock != null) {
                lock.dispose();
                lock = null;
            }
            throw ex;
        } catch (BookException ex) {
            if (lock != null) {
                lock.dispose();
                lock = null;
            }
            throw ex;
        }
        if (lock != null) {
            releaseLock(lock);
        }    
        return result;
    }
    
    /**
     * Creates an auto filter over the calc sheet range.
     * 
     * @return the auto filter
     * @throws BookException if the book modification fails
     */
    public AutoFilter copyOut() throws BookException {
        // Only one sheet and one range are allowed.
        if (getSheetCount() > 1) {
            throw new CalcException(CalcException.TOO_MANY_SHEETS);
        }
        if (getRangeCount() > 1) {
            throw new CalcException(CalcException.TOO_MANY_RANGES);
        }
        SheetModel model = getSheet(0);
        FilterCopier copier = model.createFilterCopier();
        
        CellRect range = new CellRect();
        copyRangeTo(0, range);
          
        // An unbounded range is trimmed and must not be blank. A bounded range must cover the
        // sheet's occupied area.
        if (range.isUnbounded()) {
            model.trimRange(range, 0);
            if (model.isBlank(range)) {
                throw new CalcException();
            }            
        } else {
            CellRect occupied = new CellRect();
            model.updateBounds(occupied);
            if (!range.contains(occupied)) {
                throw new CalcException();
            }
        }
        // Ranges wider than 32767 columns are rejected.
        if (range.getColCount() > 32767) {
            throw new CalcException();
        }
        
        // Remove the existing AutoFilter
        AutoFilter af = model.getAutoFilter();
        // Any existing filter is removed first, so the new one replaces it.
        if (af != null) {
            af.remove();
        }
        copier.setRange(range);        
        return copier.createAutoFilter();
    }
    
    // ======================== Lock ======================= //
    
    /**
     * Checks locks and protection.
     * @param firstRow the least row index
     * @param firstCol the least column index
     * @param lastRow the largest row index
     * @param lastCol the largest column index
     * @param flags the operation flags
     * @throws ProtectedException if the requested range has protection
     * @throws LockException if the requested range has locks
     */
    public void checkLockedRange(int firstRow, int firstCol, int lastRow, int lastCol, short flags) throws LockException, ProtectedException {
        // With a single sheet, bit 0x20 is not checked
        if (getSheetCount() == 1) {
            // 0xffdf is every bit but 0x20. For example, flags 0x21 become 0x01 when there is one
            // sheet.
            flags &= 0xffdf;
        }        
        // Only the low 12 bits trigger a check. Flags 0x20 on a single sheet become 0, so nothing
        // is checked.
        if ((flags & 0xfff) != 0) {
            for (int i = 0; i < getSheetCount(); i++) {
                getSheet(i).checkLocked(firstRow, firstCol, lastRow, lastCol, flags);
            }
        }
    }
    
    /**
     * Checks all specified ranges.
     * @param flags the operation flags
     * @throws ProtectedException if the requested range has protection
     * @throws LockException if the requested range has locks
     * @see SheetModel#checkLocked(int, int, int, int, short)
     */
    public void checkLockedAll(short flags) throws LockException, ProtectedException {
        for (int i = 0; i < getRangeCount(); i++) {
            RangeArea2 area = getRange(i);
            checkLockedRange(area.getFirstRow(), area.getFirstCol(), area.getLastRow(), area.getLastCol(), flags);
        }
    }
    
    // ========================== Sheet host embedding protocol ====================== //
    
    /**
     * Binds the owner object with a lock holder.
     * @param lock the lock holder
     * @param owner the owner object
     */
    public final void bindOwner(LockHolder lock, DrawingContainer owner) {
        // A disabled holder is treated as absent, so isLocked() is false and createLock() returns
        // null.
        this.lockHolder = lock != null && lock.isEnabled() ? lock : null;
        this.sheetRef = owner;
    }
   
    SheetRef getSheetRef() {
        return sheetRef;
    }
    
    /**
     * Test if an lock holder exists.
     * @return true if a lock holder exists.
     */
    public final boolean isLocked() {
        return lockHolder != null;
    }
    
    /**
     * Creates a new ObjectHandle self-reference.
     * @param index data used to create the ObjectHandle
     * @return the ObjectHandle created if a lock holder exists.
     */
    public final ObjectHandle createLock(int index) {
        // Handles exist only while a lock holder is bound. Pass them back through releaseLock.
        return isLocked() ? ObjectHandle.linkedByIndex(sheetRef, index) : null;
    }
    
    /**
     * Hands the specified ObjectHandle to the lock holder.
     * @param handle the ObjectHandle to release
     */
    public final void releaseLock(ObjectHandle handle) {
        if (handle != null) {
            // A non-null handle implies a holder, because createLock() only makes one when
            // isLocked().
            lockHolder.add(handle);
        }
    }
    
    // ========================= Handler ================================== //
    
    /**
     * Installs a cell handler.
     * @param h the new handler to install
     */
    public void addHandler(CellHandler h) {
        handlers.add((Object) h);
    }
    
    private void initHandler() {
        // The linker is always the first handler installed.
        addHandler((CellHandler) setLinker(createLinker()));
    }
    
    /**
     * Creates a new cell linker.
     * @return the cell Linker created
     */
    protected CellLinker createLinker() {
        return new CellLinker(this);
    }
    
    /** The cell linker, the first handler of the range. */
    public CellLinker getLinker() {
        return linker;
    }

    /**
     * Sets the cell linker.
     * @param h the cell linker
     * @return the cell Linker set
     */
    protected CellLinker setLinker(CellLinker h) {
        linker = h;
        return h;
    }
       
    public final void refresh() {
        // Routing is rebuilt only after invalidation, and current always starts from the calc
        // view.
        if (needsRecalc) {
            current = getCalcView();
            
            getSingleView().clearChild();
            getListView().clearChildren();
            
            // An active handler takes the single view alone, and all other handlers are cleared.
            if (active != null) {
                SingleView single = getSingleView();
                single.setChild(active.getView());
                current = single;
                
                for (int i = 0; i < handlers.size(); i++) {
                    CellHandler h = (CellHandler) handlers.get(i);
                    if (h != active) {
                        h.clear();
                    }
                }
            } else {
                for (int i = 0; i < handlers.size(); i++) {
                    CellHandler h = (CellHandler) handlers.get(i);
                    short affinity = h.getAffinity();
                    // Affinity 2 takes the single view only while nothing else is routed. Any
                    // other non-zero affinity goes to the list view, which then replaces the
                    // single view. Affinity 0 handlers are cleared; the rest are activated.
                    if (affinity == 2 && current == getCalcView()) {
                        SingleView single = getSingleView();
                        single.setChild(h.getView());
                        current = single;
                    } else if (affinity != 0) {
                        ListView list = getListView();
                        list.addChild(h.getView());
                        current = list;
                        getSingleView().clearChild();
                    }
        
                    if (affinity == 0) {
                        h.clear();
                    } else {
                        h.activate();
                    }
                }
            }
        }
        // Cleared even when nothing was rebuilt.
        needsRecalc = false;
    }

    protected final CellView currentView() {
        // Refreshes first so the returned view matches the current handlers.
        refresh();
        return current;
    }

    /**
     * Sets the behavior for forced update.
     */
    public void forceUpdate() {
        forced = true;
    }
    
    /**
     * Returns the currently active CellHandler.
     * @return the currently active CellHandler.
     */
    public CellHandler getActive() {
        return active;
    }
    
    /**
     * Cancels the currently active cell handler
     */
    public void cancelActive() {
        if (active != null) {
            active.cancel();
        }
    }
    
    public final void resetView() {
        beginUpdate();
        resetCore();
        endUpdate();
    }

    void resetCore() {
        finishUpdate();
        final CellHandler current = active;
        // Active is cleared before deactivate(), so the refresh() below routes without it.
        active = null;
        if (current != null) {
            current.deactivate();
        }
        forced = false;
        needsRecalc = true;
        refresh();
    }
    
    @Override
    protected void finishUpdate() {
        // A restart needs an active handler and happens only outside an update. It runs in its own
        // update level, so invalidate() skips the view reset meanwhile.
        if (forced && !isUpdating()) {
            beginUpdate();
            // Restart the active handler
            active.restart();
            forced = false;
            endUpdate();
        }
    }
    
    void beginUpdate() {
        ++depth;
    }
    
    void endUpdate() {
        --depth;
    }
    
    boolean isUpdating() {
        return depth != 0;
    }

    /**
     * Notifies the beginning of a batch update.
     * 
     * <p>Updates inside beginBatch and endBatch are aggregated.
     */
    public void beginBatch() {
        beginUpdate();
    }
    
    /**
     * Notifies the ending of a batch update.
     * 
     * <p>Updates inside beginBatch and endBatch are aggregated.
     */
    public void endBatch() {
        // For begin, begin, end, end, only the last endBatch invalidates.
        endUpdate();
        if (!isUpdating()) {
            invalidate();
        }
    }
    
    /**
     * Returns the single view to handle cell formulas.
     * @return the single view
     */
    protected final SingleView getSingleView() {
        return singleView;
    }

    /**
     * Returns the list view to handle cell formulas.
     * @return the list view
     */
    protected final ListView getListView() {
        return listView;
    }
    
    /**
     * Created on first use; the same instance is returned afterwards.
     */
    public CellView getCalcView() {
        if (calcView == null) {
            calcView = new DirectView();
        }
        return calcView;
    }

    /**
     * Requires exactly one range of exactly one cell; otherwise SINGLE_CELL_REQUIRED is thrown.
     */
    public final void checkSingleCell() throws CalcException {
        if (getRangeCount() != 1) {
            throw new CalcException(CalcException.SINGLE_CELL_REQUIRED);
        }
        RangeArea2 area = getRange(0);
        if (area.getRowCount() != 1 || area.getColCount() != 1) {
            throw new CalcException(CalcException.SINGLE_CELL_REQUIRED);
        }
    }
    
    public CellView getGuardedView() {
        if (guardedView == null) {
            guardedView = new GuardedView();
        }
        return guardedView;
    }
  
    protected abstract class GuardBase extends ReusableBase {
        public void guardEnter() {
            SheetCalc.this.enterGuard();
        }
        public void guardExit() {
            SheetCalc.this.exitGuard();
        }
    }

    /**
     * Routes to one handler view, and falls back to the calc view unless the child sets flagged.
     */
    class SingleView extends ViewBase implements CellView {
        CellView child;
        
        void clearChild() {
            child = null;
        }
        
        void setChild(CellView h) {
            child = h;
        }
        
        // Copy support
        @Override
        public Replicable newCopy(CopyContext context) {                
            SheetCalc copy = (SheetCalc) resolve(context);
            return copy.new SingleView();
        }
        
        @Override
        public void copyFrom(Reusable src, CopyContext context) {
            SingleView other = (SingleView) src;
            child = other.child != null ? (CellView) other.child.resolve(context) : null;
        }        
        
        // Implements CellView 
        public String getFormula() throws CalcException, BookException {
            // Does the child set the flag?
            flagged = false;
            // refresh() sets child whenever it makes this view current.
            String result = child.getFormula();
            // If the child left flagged false, its result is replaced by the calc view's.
            if (!flagged) {
                result = getCalcView().getFormula();
            }
            return result;
        }
        public int setFormula(ArrayFormula buf) throws CalcException, BookException {
            int result = 0;
            flagged = false;
            result |= child.setFormula(buf);
            // Unless the child sets flagged, the formula is also written through the calc view,
            // and both flag sets are OR-ed.
            if (!flagged) {
                result |= getCalcView().setFormula(buf);
            }
            return result;
        }
        public int setFormula(ArrayFormula buf, ParagraphMarks marks) throws CalcException, BookException {
            int result = 0;
            flagged = false;
            result |= child.setFormula(buf, marks);
            if (!flagged) {
                result |= getCalcView().setFormula(buf, marks);
            }
            return result;
        }

        SingleView() {
            super(SheetCalc.this);
        }
    }

    /**
     * Writes go to every child view and then to the calc view. Reads come from the calc view only.
     */
    class ListView extends ViewBase implements CellView {
        CellView[] children = new CellView[4];
        int childCount;
    
        // Copy support
        @Override
        public Replicable newCopy(CopyContext context) {                
            SheetCalc copy = (SheetCalc) resolve(context);
            return copy.new ListView();
        }

        @Override
        public void copyFrom(Reusable src, CopyContext context) {
            ListView other = (ListView) src;
            if (children.length < other.childCount) {
                // Grows by doubling until the source count fits. For example, length 4 with 9
                // children gives 16.
                int size = children.length * 2;
                for (; size < other.childCount; size *= 2);
                children = new CellView[size];
            }            
            for (int i = 0; i < other.childCount; i++) {
                CellView child = other.children[i];
                children[i] = child != null ? (CellView) child.resolve(context) : null;
            }
            // Slots past the copied count are nulled, so no earlier views stay referenced.
            Arrays.fill(children, other.childCount, children.length, null);
            childCount = other.childCount;
        }
        
        void clearChildren() {
            childCount = 0;
            // Nulls every slot but keeps the capacity.
            Arrays.fill(children, null);
        }
        
        void addChild(CellView h) {
            if (childCount == children.length) {
                CellView[] tmp = new CellView[children.length * 2];
                System.arraycopy(children, 0, tmp, 0, children.length);
                children = tmp;
            }
            children[childCount++] = h;
        }
        
        // Implements CellView 
        public String getFormula() throws CalcException, BookException {
            return getCalcView().getFormula();
        }
        public int setFormula(ArrayFormula buf) throws CalcException, BookException {
            int result = 0;
            for (int i = 0; i < childCount; i++) {
                CellView v = children[i];
                result |= v.setFormula(buf);
            }
            result |= getCalcView().setFormula(buf);
            return result;
        }
        public int setFormula(ArrayFormula buf, ParagraphMarks marks) throws CalcException, BookException {
            int result = 0;
            for (int i = 0; i < childCount; i++) {
                CellView v = children[i];
                result |= v.setFormula(buf, marks);
            }
            result |= getCalcView().setFormula(buf, marks);
            return result;
        }

        ListView() {
            super(SheetCalc.this);
        }
    }
    
    /**
     * Bounds and string writes always go to the owner's calc view, whatever the routing.
     */
    public abstract static class ViewBase extends ReusableBase implements CellView {
        protected SheetCalc owner;
        
        protected ViewBase(SheetCalc owner) {
            this.owner = owner;
        }
        
        // Implements CellView 
        public final int getMinCol() {
            return owner.getCalcView().getMinCol();
        }
        public final int getMaxCol() {
            return owner.getCalcView().getMaxCol();
        }
        public final int getMinRow() {
            return owner.getCalcView().getMinRow();
        }
        public final int getMaxRow() {
            return owner.getCalcView().getMaxRow();
        }
        public final int setFormula(String s) throws BookException {
            return owner.getCalcView().setFormula(s);
        }
    }

    protected class DirectView extends GuardBase implements CellView {
        @Override
        protected Replicable newCopy(CopyContext context) {                
            SheetCalc copy = (SheetCalc) resolve(context);
            return copy.new DirectView();
        }
        @Override
        protected void copyFrom(Reusable src, CopyContext context) {
            super.copyFrom(src, context);
        }
        // Implements CellView 
        public String getFormula() {
            // Shares the outer buffer, so the next render or string write overwrites its contents.
            renderFirstRow(buffer);
            return buffer.toString();
        }
        public int getMinCol() {
            return minCol();
        }
        public int getMaxCol() {
            return maxCol();
        }
        public int getMinRow() {
            return minRow();
        }
        public int getMaxRow() {
            return maxRow();
        }
        public int setFormula(String s) throws CalcException, BookException {
            // Reuses the shared buffer that getFormula() also fills.
            buffer.setText(s);
            return renderTo(buffer);
        }
        public int setFormula(ArrayFormula buf) throws CalcException, BookException {
            return renderTo(buf);
        }
        public int setFormula(ArrayFormula buf, ParagraphMarks marks) throws CalcException, BookException {
            return renderWith(buf, marks);
        }
    }
    
    /**
     * Each call runs between guardEnter and guardExit. Formula access requires a single cell and
     * goes through the current routing; bounds go straight to the calc view.
     */
    protected class GuardedView extends GuardBase implements CellView {
        @Override
        protected Replicable newCopy(CopyContext context) {                
            SheetCalc copy = (SheetCalc) resolve(context);
            return copy.new GuardedView();
        }
        @Override
        protected void copyFrom(Reusable src, CopyContext context) {
            super.copyFrom(src, context);
        }
        // Implements CellView 
        public String getFormula() throws CalcException, BookException {
            this.guardEnter();
            try {
                checkSingleCell();
                return currentView().getFormula();
            } finally {
                this.guardExit();
            }
        }
        public int getMinCol() {
            this.guardEnter();
            int result = getCalcView().getMinCol();
            this.guardExit();
            return result;
        }
        public int getMaxCol() {
            this.guardEnter();
            int result = getCalcView().getMaxCol();
            this.guardExit();
            return result;
        }
        public int getMinRow() {
            this.guardEnter();
            int result = getCalcView().getMinRow();
            this.guardExit();
            return result;
        }
        public int getMaxRow() {
            this.guardEnter();
            int result = getCalcView().getMaxRow();
            this.guardExit();
            return result;
        }
        public int setFormula(String s) throws BookException {
            this.guardEnter();
            // A fresh ArrayFormula keeps the shared buffer untouched. The nested call enters the
            // guard a second time.
            try {
                return setFormula(new ArrayFormula(s));
            } finally {
                this.guardExit();
            }
        }
        public int setFormula(ArrayFormula buf) throws CalcException, BookException {
            this.guardEnter();
            try {
                checkSingleCell();
                return currentView().setFormula(buf);
            } finally {
                this.guardExit();
            }
        }
        public int setFormula(ArrayFormula buf, ParagraphMarks marks) throws CalcException, BookException {
            this.guardEnter();
            try {
                checkSingleCell();
                return currentView().setFormula(buf, marks);
            } finally {
                this.guardExit();
            }
        }
    }
}
