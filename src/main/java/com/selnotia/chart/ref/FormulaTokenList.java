/*
 * Keeps the ordered item list of one pivot table field, built from the values of its cache field,
 * together with the field's layout, sort, top-items and subtotal settings. rebuildTokens, or
 * rebuildFromSource for a field grouped from another field, brings the list in line with the cache
 * field's values; regular items come first and addDefaultTokens appends subtotalCount subtotal
 * items at the tail. ValueEvaluation asks the owner for per-value totals of a data item and sorts
 * the list, and its reorder moves each item to its target index. TokenSnapshot runs that
 * evaluation under temporary settings to keep only the top or bottom subtotalLimit items. While a
 * snapshot exists, the snapshot-aware getters read from it instead of the live list, and the built
 * flag decides whether new items are marked as they are created.
 */
package com.selnotia.chart.ref;

import com.selnotia.util.CacheOwner;
import com.selnotia.util.CalendarSystem;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;
import com.selnotia.util.Defaults;
import com.selnotia.util.ExcelDate;
import com.selnotia.util.FormatWriter;
import com.selnotia.util.GuardedReference;
import com.selnotia.util.LocaleInfo;
import com.selnotia.util.MatrixCell;
import com.selnotia.util.ObjectReference;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.TextCollator;
import com.selnotia.util.XlsException;
import com.selnotia.util.NumberFormat;
import com.selnotia.biff.CopyContext;
import com.selnotia.sheet.pivot.ItemSet;
import com.selnotia.pivot.FormulaCells;
import com.selnotia.pivot.FormulaContext;
import com.selnotia.pivot.FormulaPart;
import com.selnotia.pivot.PivotPane;

import com.selnotia.pivot.SheetImpl;
import com.selnotia.pivot.PivotItem;
public class FormulaTokenList extends AbstractDrawingObject implements CacheField.FieldSettings {
    /**
     * Buffers that createProxy fills from its string arguments before handing them to
     * addFormulaFromText; each call overwrites what the previous call left.
     */
    private final TextBuffer nameText;
    private final TextBuffer formulaText;
    /**
     * Scratch cell and result buffer reused by every evaluateNumber call: the number goes into
     * numberBuffer, the formatted text comes out of resultBuffer, so a call overwrites the buffers
     * the previous call used.
     */
    private final MatrixCell numberBuffer;
    private final LocaleInfo resultBuffer;
    /**
     * Created on first use by getEvaluation and then kept for the life of the field.
     */
    private ValueEvaluation evaluation;
    /**
     * When non-null, getTokenCount, getTokenAtOrDefault and getTokenBySnapshot read from this
     * snapshot instead of tokenList. createSnapshot sets it only while autoShow is on, and
     * clearSnapshot drops it.
     */
    private TokenSnapshot tokenSnapshot;
    /**
     * inEvaluation is true around the evaluate call in TokenSnapshot, and inRecalcPass around the
     * sort in ValueEvaluation.evaluate, so code the sort calls back into can ask whether such a
     * pass is running.
     */
    private boolean inEvaluation;
    private boolean inRecalcPass;
    private int styleIndex;
    /**
     * Regular items first, then subtotalCount subtotal items at the tail; addToken inserts before
     * that tail, while createToken appends after it.
     */
    private final PivotItem.ItemList tokenList;
    private ChartOptions.Emphasis subtotalMode;
    /**
     * One flag per custom subtotal, indexes 0 to 10; addDefaultTokens reads them only when
     * subtotalMode is CUSTOM.
     */
    private boolean[] enabledSubtotals;
    /**
     * Number of subtotal items at the tail of tokenList; getSize and itemCount subtract it, and
     * removeInactiveTokens resets it to 0.
     */
    private int subtotalCount;
    private boolean resizable;
    private boolean movable;
    private boolean sizable;
    private boolean rotatable;
    private boolean deletable;
    /**
     * autoSort is what isVisibleFlag returns and sortAscending what isVisibleFlag2 returns;
     * together they give the sort type 0, 1 or 2 through getSubtotalState.
     */
    private boolean autoSort;
    private boolean sortAscending;
    private boolean autoShow;
    private boolean showTopItems;
    private boolean displayed;
    private boolean compactForm;
    private boolean blankRowAfter;
    private boolean allItemsShown;
    private boolean pageBreakAfter;
    /**
     * How many items TokenSnapshot keeps before it stops, ties with the last kept value aside; the
     * public constructor starts it at 10.
     */
    private int subtotalLimit;
    /**
     * Cached positions of the recalc owner and alternate owner among the owner's data items;
     * getBifIndex and getLinkIndex refresh them only when asked, and setters can overwrite them
     * directly.
     */
    private int cachedSubtotalIndex;
    private int cachedSubtotalIndex2;
    private String sheetName;
    private FormatWriter defaultFormat;
    /**
     * Counter value of the cache field at the last rebuild; rebuildTokens and needsReindex compare
     * it with getCounter to see whether the cache field changed since.
     */
    private int cachedCount;
    private boolean lockFlag;
    private boolean hiddenItems;
    /**
     * Set by prepare and cleared by finish; while it is true, createToken and insertToken mark
     * each new item so it joins the already marked set.
     */
    private boolean built;
    private final ObjectReference bifStorageHandler;
    /**
     * Guarded holders of the data items this field ranks by and sorts by; their release listeners,
     * set in the constructors, clear the holder and switch off autoShow or autoSort respectively.
     */
    private GuardedReference recalcOwnerGuard;
    private GuardedReference alternateOwnerGuard;
    private final CacheField bifStorage;
    /**
     * Selected item of a page field, null when the field shows all items; getSelectedTokenIndex
     * reports it as 32765 when null.
     */
    private PivotItem currentToken;

    /**
     * Captures the items a top or bottom items filter keeps: tokens holds them in display order,
     * and snapshot maps a cache value's index to the kept item that holds it.
     */
    public class TokenSnapshot {
        private transient PivotItem.ItemList tokens;
        private transient PivotItem[] snapshot;

        public PivotItem tokenAt(int i) {
            return this.tokens.get(i);
        }

        public int size() {
            return this.tokens.size();
        }

        public PivotItem snapshotAt(int i) {
            return this.snapshot[i];
        }

        /**
         * Runs the evaluation with autoSort forced on, sortAscending set to the opposite of
         * showTopItems and the alternate owner pointed at the recalc owner, so the list is sorted
         * by the ranking data item with the largest totals first when top items are shown; the
         * finally block puts all three settings back whether or not evaluation succeeds.
         */
        public TokenSnapshot() {
            ValueEvaluation eval = FormulaTokenList.this.getEvaluation();
            this.tokens = new PivotItem.ItemList();
            // Sized by the item count before evaluation and indexed by the cache value's legacy
            // index, not by list position.
            this.snapshot = new PivotItem[FormulaTokenList.this.tokenList.size()];
            boolean savedAutoSort = FormulaTokenList.this.autoSort;
            boolean savedAscending = FormulaTokenList.this.sortAscending;
            ChartSeriesValue savedOwner = FormulaTokenList.this.getAlternateOwner();
            FormulaTokenList.this.autoSort = true;
            FormulaTokenList.this.sortAscending = !FormulaTokenList.this.showTopItems;
            FormulaTokenList.this.alternateOwnerGuard.set(FormulaTokenList.this.getRecalcOwner());
            try {
                FormulaTokenList.this.setInEvaluation(true);
                eval.evaluate();
                FormulaTokenList.this.setInEvaluation(false);
                // Walk through the sorted list counting only regular, non-blank, visible items.
                // With limit 3 and ranked totals 9, 7, 5, 5, 2, the first three are kept, the
                // second 5 is kept because it ties with lastValue, and 2 ends the loop. Starting
                // lastValue at NaN makes a limit of 0 stop at the first item, since NaN equals
                // nothing.
                int shown = 0;
                double lastValue = Double.NaN;
                for (int i = 0; i < FormulaTokenList.this.tokenList.size(); i++) {
                    PivotItem token = FormulaTokenList.this.tokenList.get(i);
                    if (token.isRegular() && !token.isBlank() && !token.isHidden()) {
                        // past the limit only tokens tied with the last shown value are kept
                        if (shown >= FormulaTokenList.this.subtotalLimit && (!FormulaTokenList.this.hasRecalcOwner() || eval.values[token.getFormulaValue().getLegacyNewIndex()] != lastValue)) {
                            break;
                        }
                        // Without a ranking owner, values is never read here, because the limit
                        // test above short-circuits on hasRecalcOwner and this guard skips the
                        // assignment.
                        if (FormulaTokenList.this.hasRecalcOwner()) {
                            lastValue = eval.values[token.getFormulaValue().getLegacyNewIndex()];
                        }
                        // Records the item's current index as its shown index; the second pass
                        // keeps the items that report themselves shown, plus every non-regular
                        // item.
                        token.setShownIndex(token.getLegacyNewIndex());
                        shown++;
                    }
                }
                // Moves each item to its target index before the kept items are collected, so
                // tokens ends up in target order.
                eval.reorder();
                for (int i2 = 0; i2 < FormulaTokenList.this.tokenList.size(); i2++) {
                    PivotItem token2 = FormulaTokenList.this.tokenList.get(i2);
                    if (token2.isShown() || !token2.isRegular()) {
                        this.tokens.add((Object) token2);
                        // The kept item's legacy index becomes its target index, and snapshot is
                        // filled by value index so getTokenBySnapshot can find the item for a
                        // given cache value.
                        token2.setLegacyNewIndex(token2.getTargetIndex());
                        if (token2.getFormulaValue() != null) {
                            this.snapshot[token2.getFormulaValue().getLegacyNewIndex()] = token2;
                        }
                    }
                }
            } catch (FieldException e) {
                FormulaTokenList.this.getEvaluation().reorder();
            } finally {
                FormulaTokenList.this.autoSort = savedAutoSort;
                FormulaTokenList.this.sortAscending = savedAscending;
                FormulaTokenList.this.alternateOwnerGuard.set(savedOwner);
                // Cleared again here because an exception from evaluate skips the reset inside the
                // try.
                FormulaTokenList.this.setInEvaluation(false);
            }
        }
    }

    /**
     * Per-value totals of the data item the field sorts by, and the sort and permutation steps
     * that order the items by them.
     */
    public class ValueEvaluation {
        /**
         * Indexed by a cache value's legacy index; null unless an alternate owner was set when
         * evaluate last ran.
         */
        private transient double[] values;

        public double valueAt(int i) {
            return this.values[i];
        }

        /**
         * Resets item state and drops the previous totals. With an alternate owner, flushes this
         * field's group, then has the owner fill one slot per resolved value of this field using
         * the owner field's storage and function code of that data item; without one, only the
         * sort runs. The list is sorted descending when sortAscending is false.
         */
        public void evaluate() throws FieldException {
            FormulaTokenList.this.tokenList.resetState();
            this.values = null;
            CacheField field = FormulaTokenList.this.bifStorage;
            if (FormulaTokenList.this.hasAlternateOwner()) {
                FormulaTokenList.this.getBifStorage().flushGroup();
                ChartSeriesValue series = FormulaTokenList.this.getAlternateOwner();
                field = series.getOwnerTable().getBifStorage();
                short function = series.getFunctionCode();
                this.values = new double[FormulaTokenList.this.getBifStorage().getCountAfterResolve()];
                FormulaTokenList.this.getOwner().computeValues(FormulaTokenList.this, field, function, this.values);
            }
            FormulaTokenList.this.setInRecalcPass(true);
            FormulaTokenList.this.tokenList.sort(!FormulaTokenList.this.sortAscending);
            FormulaTokenList.this.setInRecalcPass(false);
        }

        // moves every token to its target index by following the permutation cycles
        public void reorder() {
            // A target t below 0 inside a cycle is read as -t-1, so -3 stands for index 2. Targets
            // must form a permutation of the indexes, or the do-while never gets back to i. With
            // targets A→2, B→0, C→1 in order A, B, C: A goes to 2, C, which was there, goes to 1,
            // B, which was there, closes the cycle at 0, giving B, C, A; later indexes already
            // hold their item and are skipped.
            for (int i = 0; i < FormulaTokenList.this.tokenList.size(); i++) {
                PivotItem token = FormulaTokenList.this.getTokenAtIndex(i);
                int j = token.getTargetIndex();
                if (j != i) {
                    do {
                        PivotItem next = FormulaTokenList.this.getTokenAtIndex(j);
                        FormulaTokenList.this.tokenList.set(j, token);
                        token = next;
                        j = token.getTargetIndex();
                        if (j < 0) {
                            j = (-j) - 1;
                        }
                    } while (j != i);
                    FormulaTokenList.this.tokenList.set(i, token);
                }
            }
        }
    }

    /**
     * Position of the field in its table; -1 until setFieldIndex is called.
     */
    private int fieldIndex = -1;
    private boolean outline;
    /**
     * Subtotals start above their blocks; copyFrom copies this along with outline.
     */
    private boolean subtotalTop = true;

    boolean multipleSelection = false;
    boolean dragAllowed = true;
    boolean sortDefault = false;

    /**
     * Builds a field for a cache field. A field whose cache field's group has an end cell starts
     * with no subtotal, any other with the automatic one. Calculated cache fields leave movable,
     * sizable and rotatable false.
     */
    public FormulaTokenList(SheetImpl owner, CacheField field) {
        super(owner);
        this.nameText = new TextBuffer();
        this.formulaText = new TextBuffer();
        this.built = false;
        this.recalcOwnerGuard = new GuardedReference(
                new ChartSeriesValue.SeriesListener() {
                    public void onRelease(ChartSeriesValue series) {
                        FormulaTokenList.this.setRecalcOwner(null);
                        FormulaTokenList.this.autoShow = false;
                    }
                });
        this.alternateOwnerGuard = new GuardedReference(
                new ChartSeriesValue.SeriesListener() {
                    public void onRelease(ChartSeriesValue series) {
                        FormulaTokenList.this.setAlternateOwner(null);
                        FormulaTokenList.this.autoSort = false;
                    }
                });
        // bifStorage must be assigned before isPrintable runs below, because isPrintable reads it
        // through getBifStorage.
        this.bifStorage = field;
        this.bifStorageHandler = new GuardedReference(this, field);
        this.subtotalCount = 0;
        FillBase fieldGroup = field.getGroup();
        CacheField sourceField = fieldGroup != null ? fieldGroup.getEndCell() : null;
        if (sourceField != null) {
            this.subtotalMode = ChartOptions.Emphasis.NONE;
        } else {
            this.subtotalMode = ChartOptions.Emphasis.AUTOMATIC;
        }
        this.enabledSubtotals = new boolean[11];
        this.tokenList = new PivotItem.ItemList();
        this.resizable = false;
        if (!field.isCalculated()) {
            this.movable = true;
            this.sizable = true;
            this.rotatable = true;
        }
        this.deletable = true;
        this.autoSort = false;
        this.sortAscending = true;
        this.autoShow = false;
        this.showTopItems = true;
        this.subtotalLimit = 10;
        this.displayed = field.isDisplayedByDefault();
        this.compactForm = false;
        this.blankRowAfter = false;
        this.allItemsShown = false;
        this.pageBreakAfter = false;
        // A grouped cache field takes its number format from the group; any other field starts
        // with the book's default format.
        if (isPrintable()) {
            this.defaultFormat = this.bifStorage.getGroup().formatFor(getBook());
        } else {
            this.defaultFormat = getBook().getDefaultNumberFormat();
        }
        this.numberBuffer = new MatrixCell();
        this.resultBuffer = new LocaleInfo();
    }

    /**
     * Builds a field with room for capacity items and no subtotal. The settings the public
     * constructor fills in keep their Java defaults here (false, 0, null), so subtotalLimit is 0
     * and defaultFormat null until they are set.
     */
    FormulaTokenList(SheetImpl owner, CacheField field, int capacity, TextBuffer name) {
        super(owner, name);
        this.nameText = new TextBuffer();
        this.formulaText = new TextBuffer();
        this.built = false;
        this.recalcOwnerGuard = new GuardedReference(
                new ChartSeriesValue.SeriesListener() {
                    public void onRelease(ChartSeriesValue series) {
                        FormulaTokenList.this.setRecalcOwner(null);
                        FormulaTokenList.this.autoShow = false;
                    }
                });
        this.alternateOwnerGuard = new GuardedReference(
                new ChartSeriesValue.SeriesListener() {
                    public void onRelease(ChartSeriesValue series) {
                        FormulaTokenList.this.setAlternateOwner(null);
                        FormulaTokenList.this.autoSort = false;
                    }
                });
        this.bifStorage = field;
        this.bifStorageHandler = new GuardedReference(this, field);
        this.subtotalCount = 0;
        this.subtotalMode = ChartOptions.Emphasis.NONE;
        this.enabledSubtotals = new boolean[11];
        this.tokenList = new PivotItem.ItemList();
        this.numberBuffer = new MatrixCell();
        this.resultBuffer = new LocaleInfo();
        this.tokenList.reserve(capacity);
    }

    /**
     * A valueIndex below 0 gives an item with no cache value, as addDefaultTokens uses for
     * subtotal items. The item is appended after any subtotal items already in the list.
     */
    public PivotItem createToken(int type, int valueIndex, TextBuffer name) {
        FormulaValue value = valueIndex < 0 ? null : this.bifStorage.getWritableValue(valueIndex);
        PivotItem token = new PivotItem(this, type, value, name);
        if (this.built) {
            token.mark();
        }
        this.tokenList.add((Object) token);
        return token;
    }

    public PivotItem insertToken(FormulaValue value, int index) {
        PivotItem token = new PivotItem(this, value);
        if (this.built) {
            token.mark();
        }
        this.tokenList.insert(token, index);
        return token;
    }

    /**
     * Inserts before the subtotal tail: with 5 items of which 1 is a subtotal, the new item goes
     * to index 4 and the subtotal moves to 5.
     */
    public PivotItem addToken(FormulaValue value) {
        return insertToken(value, this.tokenList.size() - this.subtotalCount);
    }

    /**
     * Appends the subtotal items for the current mode and sets subtotalCount to match. Custom mode
     * adds one item per enabled flag, so flags 0 and 3 give two items and a count of 2; automatic
     * mode adds one item of type 1; with no subtotals nothing is added and the count is left as it
     * was. Callers first remove non-regular items so the tail does not double.
     */
    public void addDefaultTokens() {
        if (this.subtotalMode == ChartOptions.Emphasis.CUSTOM) {
            this.subtotalCount = 0;
            for (int i = 0; i < 11; i++) {
                if (this.enabledSubtotals[i]) {
                    createToken(PivotItem.subtotalItemType(i), -1, null);
                    this.subtotalCount++;
                }
            }
            return;
        }
        if (this.subtotalMode == ChartOptions.Emphasis.AUTOMATIC) {
            this.subtotalCount = 1;
            createToken(1, -1, null);
        }
    }

    @Override
    public Copyable2 newInstance(CopyInfo info) {
        // Copies the owner and clones the cache field through info; copyFrom then fills in the
        // items and settings.
        return new FormulaTokenList((SheetImpl) getOwner().copyOf(info), (CacheField) this.bifStorage.clone(info));
    }

    /**
     * Copies every setting and the item list from another field of this class, passing items,
     * formats, owner guards and the current item through info so they map to the copy.
     * numberFormat stays null when the source has none.
     */
    @Override
    public void copyFrom(Constraint source, CopyInfo info) {
        FormulaTokenList other = (FormulaTokenList) source;
        this.tokenList.copy(other.tokenList, info);
        this.subtotalMode = other.subtotalMode;
        System.arraycopy(other.enabledSubtotals, 0, this.enabledSubtotals, 0, 11);
        this.subtotalCount = other.subtotalCount;
        this.resizable = other.resizable;
        this.movable = other.movable;
        this.sizable = other.sizable;
        this.rotatable = other.rotatable;
        this.deletable = other.deletable;
        this.autoSort = other.autoSort;
        this.sortAscending = other.sortAscending;
        this.autoShow = other.autoShow;
        this.showTopItems = other.showTopItems;
        this.displayed = other.displayed;
        this.compactForm = other.compactForm;
        this.blankRowAfter = other.blankRowAfter;
        this.allItemsShown = other.allItemsShown;
        this.pageBreakAfter = other.pageBreakAfter;
        this.outline = other.outline;
        this.subtotalTop = other.subtotalTop;
        this.subtotalLimit = other.subtotalLimit;
        this.cachedSubtotalIndex = other.cachedSubtotalIndex;
        this.cachedSubtotalIndex2 = other.cachedSubtotalIndex2;
        this.sheetName = other.sheetName;
        this.defaultFormat = (FormatWriter) other.defaultFormat.copyOf(info);
        this.numberFormat = other.numberFormat != null ? (FormatWriter) other.numberFormat.copyOf(info) : null;
        this.cachedCount = other.cachedCount;
        this.lockFlag = other.lockFlag;
        this.hiddenItems = other.hiddenItems;
        this.built = other.built;
        this.recalcOwnerGuard.copy(other.recalcOwnerGuard, info);
        this.alternateOwnerGuard.copy(other.alternateOwnerGuard, info);
        super.copyFrom(source, info);
        this.currentToken = other.currentToken != null ? (PivotItem) other.currentToken.copyOf(info) : null;
    }

    /**
     * Disposes the holder of the cache field and both owner guards.
     */
    @Override
    public void releaseResources() {
        this.bifStorageHandler.dispose();
        this.recalcOwnerGuard.dispose();
        this.alternateOwnerGuard.dispose();
    }

    /**
     * Marks every item from the last to the first, then the default state, and sets built; a field
     * already built is left as it is. With 3 items it marks indexes 2, 1, 0 in that order.
     */
    @Override
    public void prepare() {
        if (!this.built) {
            int i = getTokenListSize();
            while (true) {
                int i2 = i;
                i--;
                if (i2 > 0) {
                    getTokenAtIndex(i).mark();
                } else {
                    getDefaultState().mark();
                    this.built = true;
                    return;
                }
            }
        }
    }

    /**
     * Unmarks every item and the default state and clears built, even when the field was not
     * built.
     */
    @Override
    public void finish() {
        this.built = false;
        int i = getTokenListSize();
        while (true) {
            int i2 = i;
            i--;
            if (i2 > 0) {
                getTokenAtIndex(i).unmark();
            } else {
                getDefaultState().unmark();
                return;
            }
        }
    }

    @Override
    public boolean isReady() {
        return this.built;
    }

    /**
     * Applies a marking pattern and returns whether anything was marked. Mask 15 marks everything;
     * 0 clears and marks the only item when there is exactly one; 8 clears and marks the last
     * markable item, returning false when there is none. Any other mask clears and applies its
     * bits along the markable items.
     */
    @Override
    public boolean isSupported(int mask) {
        boolean changed = false;
        int count = getTokenListSize();
        if (mask == 15) {
            prepare();
            changed = true;
        } else if (mask != 0) {
            if (mask == 8) {
                finish();
                int i = count;
                while (true) {
                    int prev = i;
                    i--;
                    if (prev <= 0) {
                        break;
                    }
                    PivotItem token = getTokenAtIndex(i);
                    if (token.isMarkable()) {
                        token.mark();
                        return true;
                    }
                }
            } else {
                finish();
                // bit 1 applies to the first markable token, bits 2 and 4 alternate over the
                // following ones, and the last one also needs bit 8
                boolean markPrevious = (mask & 1) != 0;
                int odd = 0;
                int i = 0;
                PivotItem previous = null;
                while (true) {
                    if (i >= count) {
                        break;
                    }
                    previous = getTokenAtIndex(i);
                    if (!previous.isMarkable()) {
                        i++;
                    } else {
                        break;
                    }
                }
                while (true) {
                    i++;
                    if (i >= count) {
                        break;
                    }
                    PivotItem token = getTokenAtIndex(i);
                    if (token.isMarkable()) {
                        if (markPrevious) {
                            previous.mark();
                            changed = true;
                        }
                        previous = token;
                        markPrevious = (mask & (odd != 0 ? 4 : 2)) != 0;
                        odd = odd == 0 ? 1 : 0;
                    }
                }
                if (markPrevious && (mask & 8) != 0 && previous != null && previous.isMarkable()) {
                    previous.mark();
                    changed = true;
                }
            }
        } else {
            // Mask 0 clears every mark; only a field with exactly one item gets it marked again.
            finish();
            if (count == 1) {
                getTokenAtIndex(0).mark();
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean canEdit() {
        // New values are allowed only while the cache field holds fewer than 32500; rebuildTokens
        // fails above that same figure.
        return this.bifStorage.getValueCount() < 32500;
    }

    public final ChartOptions.Emphasis getSubtotalMode() {
        return this.subtotalMode;
    }

    public final void setSubtotalMode(ChartOptions.Emphasis mode) {
        this.subtotalMode = mode;
    }

    public final int getSubtotalCount() {
        return this.subtotalCount;
    }

    public final void setSubtotalCount(int count) {
        this.subtotalCount = count;
    }

    public final boolean isSubtotalEnabled(int i) {
        return this.enabledSubtotals[i];
    }

    /**
     * Enabling a flag fails while the owner has any data items; disabling always succeeds. Neither
     * the mode nor the items change here, so the flag takes effect at the next addDefaultTokens.
     */
    public final void setSubtotalFlag(int i, boolean enabled) throws InvalidRangeException {
        if (enabled && getOwner().getDataItems().size() > 0) {
            throw new InvalidRangeException(InvalidRangeException.SUBTOTALS_PRESENT);
        }
        this.enabledSubtotals[i] = enabled;
    }

    /**
     * True as soon as one of the 11 flags is on, whatever the current mode.
     */
    public final boolean hasAnySubtotal() {
        for (int i = 0; i < 11; i++) {
            if (this.enabledSubtotals[i]) {
                return true;
            }
        }
        return false;
    }

    public void setRecalcOwner(ChartSeriesValue series) {
        this.recalcOwnerGuard.set(series);
    }

    public void setAlternateOwner(ChartSeriesValue series) {
        this.alternateOwnerGuard.set(series);
    }

    public boolean hasRecalcOwner() {
        return this.recalcOwnerGuard.isSet();
    }

    public boolean hasAlternateOwner() {
        return this.alternateOwnerGuard.isSet();
    }

    public ChartSeriesValue getRecalcOwner() {
        return (ChartSeriesValue) this.recalcOwnerGuard.get();
    }

    public ChartSeriesValue getAlternateOwner() {
        return (ChartSeriesValue) this.alternateOwnerGuard.get();
    }

    public final int getSubtotalLimit() {
        return this.subtotalLimit;
    }

    public final void setSubtotalLimit(int limit) {
        this.subtotalLimit = limit;
    }

    /**
     * With update true, recomputes the recalc owner's position among the owner's data items, -1
     * without an owner; with update false returns the cached value, which setCachedIndex,
     * setIntFlag or setRankBy may have set instead.
     */
    public final int getBifIndex(boolean update) {
        if (update) {
            if (!hasRecalcOwner()) {
                this.cachedSubtotalIndex = -1;
            } else {
                this.cachedSubtotalIndex = getOwner().getDataItems().indexOf(getRecalcOwner());
            }
        }
        return this.cachedSubtotalIndex;
    }

    /**
     * Same as getBifIndex, for the alternate owner and the second cache.
     */
    public final int getLinkIndex(boolean update) {
        if (update) {
            if (!hasAlternateOwner()) {
                this.cachedSubtotalIndex2 = -1;
            } else {
                this.cachedSubtotalIndex2 = getOwner().getDataItems().indexOf(getAlternateOwner());
            }
        }
        return this.cachedSubtotalIndex2;
    }

    public final void setCachedIndex(int i) {
        this.cachedSubtotalIndex = i;
    }

    public final void setCachedIndex2(int i) {
        this.cachedSubtotalIndex2 = i;
    }

    public final void setSheetName(String str) {
        this.sheetName = str;
    }

    public final String getSheetName() {
        return this.sheetName;
    }

    /**
     * Returns autoSort, and the next getter returns sortAscending; other code reads these names as
     * the sort switches.
     */
    public final boolean isVisibleFlag() {
        return this.autoSort;
    }

    public final boolean isVisibleFlag2() {
        return this.sortAscending;
    }

    public final boolean isAutoShow() {
        return this.autoShow;
    }

    public final boolean isShowTopItems() {
        return this.showTopItems;
    }

    public final boolean isDisplayed() {
        return this.displayed;
    }

    public final boolean isCompactForm() {
        return this.compactForm;
    }

    public final boolean isInEvaluation() {
        return this.inEvaluation;
    }

    public final boolean isInRecalcPass() {
        return this.inRecalcPass;
    }

    public final void setResizable(boolean resizable) {
        this.resizable = resizable;
    }

    public final void setMovable(boolean movable) {
        this.movable = movable;
    }

    public final void setSizable(boolean sizable) {
        this.sizable = sizable;
    }

    public final void setRotatable(boolean rotatable) {
        this.rotatable = rotatable;
    }

    public final void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }

    public final void setAutoSort(boolean autoSort) {
        this.autoSort = autoSort;
    }

    public final void setSortAscending(boolean ascending) {
        this.sortAscending = ascending;
    }

    public final void setAutoShow(boolean autoShow) {
        this.autoShow = autoShow;
    }

    public final void setShowTopItems(boolean showTopItems) {
        this.showTopItems = showTopItems;
    }

    public final void setDisplayed(boolean displayed) {
        this.displayed = displayed;
    }

    public final void setCompactForm(boolean compactForm) {
        this.compactForm = compactForm;
    }

    public final void setInEvaluation(boolean inEvaluation) {
        this.inEvaluation = inEvaluation;
    }

    public final void setInRecalcPass(boolean inRecalcPass) {
        this.inRecalcPass = inRecalcPass;
    }

    public final boolean isBlankRowAfter() {
        return this.blankRowAfter;
    }

    public final boolean isAllItemsShown() {
        return this.allItemsShown;
    }

    public final boolean isPageBreakAfter() {
        return this.pageBreakAfter;
    }

    /**
     * Needs both custom mode and at least one subtotal item, so custom mode whose items were
     * removed gives false.
     */
    public final boolean hasCustomSubtotals() {
        return this.subtotalCount > 0 && this.subtotalMode == ChartOptions.Emphasis.CUSTOM;
    }

    public final void setBlankRowAfter(boolean value) {
        this.blankRowAfter = value;
    }

    public final void setAllItemsShown(boolean value) {
        this.allItemsShown = value;
    }

    public final void setPageBreakAfter(boolean value) {
        this.pageBreakAfter = value;
    }

    @Override
    public void refresh() {
        updateFormat();
    }

    /**
     * Stores the book format index that refresh applies; the format itself does not change until
     * refresh runs.
     */
    public final void setStyleFlags(int i) {
        this.styleIndex = i;
    }

    private void updateFormat() {
        this.defaultFormat = getBook().getNumberFormat(this.styleIndex);
    }

    /**
     * With fromGroup on a grouped field, returns a fresh format from the group on each call;
     * otherwise the stored default format.
     */
    @Override
    public final FormatWriter createDefaultDataFor(boolean fromGroup) {
        if (fromGroup && isPrintable()) {
            return this.bifStorage.getGroup().formatFor(getBook());
        }
        return this.defaultFormat;
    }

    @Override
    public final FormatWriter createDefaultData() {
        return createDefaultDataFor(false);
    }

    public final void setDefaultFormat(FormatWriter format) {
        this.defaultFormat = format;
    }

    /**
     * Formats a value into the shared result buffer and returns its text. For a date shown in the
     * book's default format, the choice of book format depends on the value: 0.5 takes format 19,
     * 45000.0 takes 14 because its remainder by 1 is 0, and 45000.25 takes 22; values below 1,
     * negatives included, always take 19.
     */
    public TextBuffer evaluateNumber(double value, boolean asDate) {
        this.numberBuffer.setNumber(value);
        this.resultBuffer.clear();
        // the field's own number format (setNumberFormatting, a file's numFmtId), else the cache field's;
        // a date in General shows as a date
        FormatWriter format = this.numberFormat != null ? this.numberFormat : createDefaultData();
        // The formats are compared by their toString text, not by identity.
        if (asDate && format.toString().equals(getBook().getDefaultNumberFormat().toString())) {
            if (value < 1.0d) {
                format = getBook().getNumberFormat(19);
            } else if (Math.IEEEremainder(value, 1.0d) == 0.0d) {
                format = getBook().getNumberFormat(14);
            } else {
                format = getBook().getNumberFormat(22);
            }
        }
        format.format(getContext(), this.numberBuffer, this.resultBuffer);
        return this.resultBuffer.toText();
    }

    public PivotItem getFirstToken() {
        return this.tokenList.get(0);
    }

    /**
     * Starts from the last regular item, count minus subtotals minus one, so 6 items with 1
     * subtotal start at index 4, and walks back past hidden items. Reads go through the snapshot
     * when one exists, and the loop ends only when getTokenAtOrDefault gives null or a visible
     * item.
     */
    public PivotItem getLastVisibleToken() {
        int k = getTokenCount() - (getSubtotalCount() + 1);
        PivotItem next = getTokenAtOrDefault(k);
        while (true) {
            PivotItem token = next;
            if (token == null) {
                return null;
            }
            if (token.isHidden()) {
                k--;
                next = getTokenAtOrDefault(k);
            } else {
                return token;
            }
        }
    }

    public boolean hasBifOrLinks() {
        CacheField field = getBifStorage();
        // True when the cache field has no numbers.
        return !field.hasNumbers();
    }

    /**
     * The stored item is returned while it is still in the list; once it has left, the item now at
     * its old legacy index stands in for it.
     */
    public PivotItem getSelectedToken() {
        PivotItem token = null;
        if (this.currentToken != null) {
            if (findState(this.currentToken) < 0) {
                token = getTokenAtIndex(this.currentToken.getLegacyNewIndex());
            } else {
                token = this.currentToken;
            }
        }
        return token;
    }

    /**
     * Only a page field may ask; any other parent area throws AssertionError. The 32765 sentinel
     * for no selection is reported as -1.
     */
    public int getSelectedIndex() {
        if (getParent() != getOwner().getPageArea()) {
            throw new AssertionError();
        }
        int i = getSelectedTokenIndex();
        return i != 32765 ? i : -1;
    }

    /**
     * Null clears the selection; an item that is not in this field's list is rejected and the old
     * selection stays.
     */
    public void setCurrentToken(PivotItem token) throws FieldException {
        if (token != null && findState(token) == -1) {
            throw new FieldException(FieldException.INVALID_CURRENT_ITEM);
        }
        this.currentToken = token;
    }

    /**
     * 32765 clears the selection; any other value must be a list index and goes through
     * setCurrentToken.
     */
    public void setSelectedIndex(int i) throws FieldException {
        if (i == 32765) {
            this.currentToken = null;
        } else {
            setCurrentToken(getTokenAtIndex(i));
        }
    }

    public int getSelectedTokenIndex() {
        return this.currentToken != null ? this.currentToken.getLegacyNewIndex() : 32765;
    }

    public PivotItem getTokenAtIndex(int i) {
        return this.tokenList.get(i);
    }

    /**
     * Position i is read from the snapshot's kept items when a snapshot exists, else from the live
     * list.
     */
    public PivotItem getTokenAtOrDefault(int i) {
        return this.tokenSnapshot != null ? this.tokenSnapshot.tokenAt(i) : this.tokenList.get(i);
    }

    public int indexOfName(TextBuffer name) {
        return this.tokenList.indexOfName(name);
    }

    /**
     * The item is removed before it is inserted, so to counts positions after removal:
     * moveToken(2, 0) on A, B, C gives B, C, A.
     */
    public void moveToken(int to, int from) {
        PivotItem token = getTokenAtIndex(from);
        this.tokenList.removeRange(from, 1);
        this.tokenList.insert(token, to);
    }

    /**
     * Calls the base class directly, bypassing getProperties below, so it returns null rather than
     * the group name when the field has no name of its own.
     */
    public TextBuffer getNameText() {
        return super.getProperties();
    }

    public boolean isLockFlag() {
        return this.lockFlag;
    }

    /**
     * Clearing the flag is refused while any item is locked: the backward scan finds a locked item
     * and turns value back to true. Setting it, or clearing it with no locked item, just stores
     * the value.
     */
    public void setLockFlag(boolean value) {
        if (this.lockFlag && !value) {
            int i = getTokenListSize();
            do {
                i--;
                if (i < 0) {
                    this.lockFlag = value;
                    return;
                }
            } while (!this.tokenList.get(i).isLocked());
            value = true;
        }
        this.lockFlag = value;
    }

    public boolean hasHiddenItems() {
        return this.hiddenItems;
    }

    /**
     * Same rule as setLockFlag: the flag stays on while any item is still hidden.
     */
    public void setHasHiddenItems(boolean value) {
        if (this.hiddenItems && !value) {
            int i = getTokenListSize();
            do {
                i--;
                if (i < 0) {
                    this.hiddenItems = value;
                    return;
                }
            } while (!this.tokenList.get(i).isHidden());
            value = true;
        }
        this.hiddenItems = value;
    }

    public ValueEvaluation getEvaluation() {
        if (this.evaluation == null) {
            this.evaluation = new ValueEvaluation();
        }
        return this.evaluation;
    }

    public CacheField getBifStorage() {
        return this.bifStorage;
    }

    /**
     * Returns the first item, in list order, whose value is this very object; with matchEqual it
     * also accepts values whose contents are equal and of the same class, or both null.
     */
    private PivotItem findToken(FormulaValue value, boolean matchEqual) {
        Object key = value.getValue();
        int count = getTokenListSize();
        for (int i = 0; i < count; i++) {
            PivotItem token = this.tokenList.get(i);
            FormulaValue tokenValue = token.getFormulaValue();
            if (tokenValue == value) {
                return token;
            }
            if (matchEqual) {
                Object other = tokenValue.getValue();
                if (key == other || (key != null && other != null && key.getClass() == other.getClass() && key.equals(other))) {
                    return token;
                }
            }
        }
        return null;
    }

    public PivotItem findTokenByRef(FormulaValue value) {
        return findToken(value, false);
    }

    /**
     * getTokenListSize always counts the live list, whereas getTokenCount below counts the
     * snapshot when one exists.
     */
    public int getTokenListSize() {
        return this.tokenList.size();
    }

    public int getTokenCount() {
        return this.tokenSnapshot != null ? this.tokenSnapshot.size() : this.tokenList.size();
    }

    /**
     * Scans backward so a removal never shifts an index not yet visited, drops every non-regular
     * item, and resets subtotalCount to 0 since the subtotal tail is gone.
     */
    public void removeInactiveTokens() {
        int i = getTokenListSize();
        while (true) {
            i--;
            if (i >= 0) {
                PivotItem token = this.tokenList.get(i);
                if (!token.isRegular()) {
                    this.tokenList.removeElement(token);
                }
            } else {
                this.subtotalCount = 0;
                return;
            }
        }
    }

    /**
     * Links each item that has a value into the list's lookup entry at that value's legacy index;
     * subtotal items, with no value, are skipped.
     */
    public void relinkTokens() {
        int i = getTokenListSize();
        while (true) {
            i--;
            if (i >= 0) {
                PivotItem token = this.tokenList.get(i);
                FormulaValue value = token.getFormulaValue();
                if (value != null) {
                    this.tokenList.lookup(value.getLegacyNewIndex()).link(token);
                }
            } else {
                return;
            }
        }
    }

    public PivotItem getTokenByIndex(int i) {
        return this.tokenList.lookup(i).getVisibleToken();
    }

    /**
     * The index means different things by case: with a snapshot it is a cache value's index,
     * without one it is a list position.
     */
    public PivotItem getTokenBySnapshot(int i) {
        return this.tokenSnapshot != null ? this.tokenSnapshot.snapshotAt(i) : this.tokenList.get(i).getVisibleToken();
    }

    public void clearTokens() {
        // Rebuilds the list's index rather than emptying the list.
        this.tokenList.rebuildIndex();
    }

    public void clearTokenFlags() {
        for (int i = 0; i < this.tokenList.size(); i++) {
            getTokenAtIndex(i).setFlagged(false);
        }
    }

    public void compactTokens() {
        this.tokenList.compact(0);
    }

    public void parseAndRebuild() throws FieldException {
        rebuildTokens(false, false);
    }

    /**
     * Rebuilds the items from the cache field: adopts the cache field's format when the default
     * has index 0, then either drops the list, delegates to rebuildFromSource, or keeps the
     * surviving items, adds one for each missing value, sorts on a first build and appends the
     * subtotal items. Items end unmarked because built is cleared first.
     */
    public void rebuildTokens(boolean force, boolean unused) throws FieldException {
        this.built = false;
        if (createDefaultData().getLegacyNewIndex() == 0) {
            FormatWriter fieldFormat = getBifStorage().getFormatWriter();
            if (fieldFormat != null) {
                setDefaultFormat(getBook().addNumberFormat((NumberFormat) fieldFormat.clone(new CopyContext())));
            }
        }
        // A field outside every area that is not forced and has no items, or none visible, is left
        // empty; getSize passes force so it always builds.
        if (!force && getParent() == null && (getTokenListSize() == 0 || !hasVisibleTokens())) {
            this.tokenList.clear();
            return;
        }
        int itemCount = getBifStorage().getCountAfterResolve();
        // More than 32500 values fails before the item list is touched.
        if (itemCount > 32500) {
            throw new FieldException(FieldException.TOO_MANY_ITEMS);
        }
        CacheField field = getBifStorage();
        boolean hideMissing = field.hidesMissingItems();
        if (field.getGroup() instanceof PairedTable) {
            rebuildFromSource();
            return;
        }
        // A changed cache field counter discards every item so the list is rebuilt from scratch;
        // needsReindex reports the same condition.
        if (this.cachedCount != getBifStorage().getCounter()) {
            this.tokenList.clear();
            this.cachedCount = getBifStorage().getCounter();
        }
        // Taken before the subtotal items are removed, so a list holding only subtotal items does
        // not count as empty.
        boolean wasEmpty = this.tokenList.size() == 0;
        removeInactiveTokens();
        boolean[] present = new boolean[itemCount];
        int size = this.tokenList.size();
        for (int i = 0; i < size; i++) {
            PivotItem token = getTokenAtIndex(i);
            FormulaValue value = token.getFormulaValue();
            // Items whose value is flagged unused, or missing while missing items are hidden, are
            // set to null in place so the indexes of later items stay valid; compactTokens removes
            // the gaps after the loop.
            if (value.isUnusedIndexFlag() || (hideMissing && value.isMissing())) {
                this.tokenList.set(i, null);
            } else {
                // present is indexed by each value's legacy index and must cover every index below
                // itemCount.
                present[value.getLegacyNewIndex()] = true;
                token.setHidden(value.isHidden());
            }
            token.setUsed();
        }
        // Each value no surviving item holds gets a new item through addToken; subtotalCount is 0
        // here, so it goes to the end.
        for (int i2 = 0; i2 < itemCount; i2++) {
            if (!present[i2]) {
                FormulaValue value = field.getWritableValue(i2);
                PivotItem added = addToken(value);
                added.setHidden(value.isHidden());
                added.setDetailState(value.getDetailState());
                added.setUsed();
            }
        }
        // Only a first build sorts by value, and only when missing items are not hidden; a rebuild
        // keeps the order the user left.
        if (wasEmpty && !getBifStorage().hidesMissingItems()) {
            this.tokenList.sortByValue();
        }
        // Gaps are closed before addDefaultTokens appends, so the subtotal items land right after
        // the regular ones.
        compactTokens();
        addDefaultTokens();
    }

    /**
     * Follows the item order of the field this one is grouped from. Each of the source's regular
     * items is inserted at its own position unless an item with an equal value exists, preferring
     * this field's equal value once the list had items. A second pass gives every cache value an
     * item: collections go where the item for their first member sits, other values are appended.
     */
    public void rebuildFromSource() throws FieldException {
        boolean wasEmpty = this.tokenList.size() == 0;
        removeInactiveTokens();
        CacheField field = getBifStorage();
        CacheField sourceField = field.getGroup().getEndCell();
        FormulaTokenList sourceList = getOwner().getFieldFor(sourceField);
        int size = sourceList.getSize();
        for (int i = 0; i < size; i++) {
            FormulaValue value = sourceList.getTokenAtIndex(i).getFormulaValue();
            // On a first build the lookups are skipped, so every source value is inserted as it
            // is.
            if ((wasEmpty ? null : findToken(value, true)) == null) {
                FormulaValue match = wasEmpty ? null : field.findEqualValue(value);
                if (match != null) {
                    value = match;
                }
                insertToken(value, i);
            }
        }
        // The list's index is rebuilt after the insertions so later lookups see the new items.
        clearTokens();
        int itemCount = field.getCountAfterResolve();
        for (int i2 = 0; i2 < itemCount; i2++) {
            FormulaValue value = field.getWritableValue(i2);
            PivotItem token = findTokenByRef(value);
            if (token == null) {
                if (value instanceof ItemCollection) {
                    token = insertToken(value, findState(findToken(((ItemCollection) value).getItem(0), true)));
                } else {
                    token = addToken(value);
                }
            } else {
                token.setHidden(value.isHidden());
                value.setUsed();
            }
            token.setUsed();
        }
        compactTokens();
        addDefaultTokens();
    }

    /**
     * Finds the first regular, visible item whose name or value matches the cell and returns its
     * list index, or -1. Named items compare names by the collator; others compare by value kind.
     * Text the cell can parse, such as 42, is treated as the parsed number for the rest of the
     * search.
     */
    int findMatchingToken(MatrixCell cell) {
        CacheOwner cacheOwner = getOwner().getCacheOwner();
        TextCollator collator = Defaults.getCollator(cacheOwner);
        TextBuffer text = new TextBuffer();
        cell.formatText(text, cacheOwner);
        boolean converted = false;
        boolean isNumber = cell.isNumber();
        boolean isInteger = cell.isNumber() && cell.number == Math.rint(cell.number);
        boolean isEmpty = cell.isEmpty();
        boolean isBoolean = cell.isBoolean();
        boolean hasSerial = false;
        double value = cell.number;
        long serial = 0;
        try {
            if (cell.isText() && cell.parseNumber(cacheOwner, text, null)) {
                isNumber = cell.isNumber();
                isInteger = cell.isNumber() && cell.number == Math.rint(cell.number);
                isBoolean = cell.isBoolean();
                value = cell.number;
                converted = true;
            }
            // A date serial is worked out only for a number ExcelDate accepts as a valid time, so
            // date items can match only then.
            if (isNumber && ExcelDate.isValidTime(value)) {
                serial = DateValue.toSerial(cacheOwner, value);
                hasSerial = true;
            }
            for (int i = 0; i < this.tokenList.size(); i++) {
                PivotItem token = this.tokenList.get(i);
                if (token.isRegular() && !token.isHidden()) {
                    if (token.hasName()) {
                        TextBuffer name = token.getName();
                        if (collator.compare(name.chars(), name.length(), text.chars(), text.length(), true) == 0) {
                            return i;
                        }
                    } else {
                        FormulaValue formulaValue = token.getFormulaValue();
                        if (formulaValue instanceof ReferenceValue) {
                            TextBuffer valueText = formulaValue.evaluate(cacheOwner);
                            if (collator.compare(valueText.chars(), valueText.length(), text.chars(), text.length(), true) == 0) {
                                return i;
                            }
                        } else if (formulaValue instanceof DateValue) {
                            if (hasSerial && serial == ((DateValue) formulaValue).getSerial()) {
                                return i;
                            }
                        } else if (formulaValue instanceof NumberValue) {
                            if (isNumber && cell.number == formulaValue.getDouble()) {
                                return i;
                            }
                        } else if (formulaValue instanceof ArrayValue) {
                            // Values of this kind hold an Integer and match only integral numbers:
                            // 42.0 matches 42, 42.5 matches nothing here.
                            if (isInteger && cell.number == ((Integer) formulaValue.getValue()).intValue()) {
                                return i;
                            }
                        } else if (formulaValue instanceof BoolValue) {
                            if (isBoolean && (cell.number != 0.0d) == ((BoolValue) formulaValue).getBoolean()) {
                                return i;
                            }
                        } else if (isEmpty) {
                            return i;
                        }
                        // When none of the tests above returned, a grouped field also compares the
                        // group's value for the cell with the item's value.
                        if (isPrintable()) {
                            FormulaValue groupValue = getBifStorage().getGroup().dateAt(cell, cacheOwner);
                            if (groupValue != null && groupValue.equals(formulaValue)) {
                                return i;
                            }
                        }
                    }
                }
            }
            return -1;
        } finally {
            // Whichever way the method returns, a cell whose text was parsed gets its type set to
            // 2 here.
            if (converted) {
                cell.setType((short) 2);
            }
        }
    }

    /**
     * Takes the item out of the list rather than flagging it as hidden.
     */
    public void hideToken(PivotItem token) {
        this.tokenList.removeRange(this.tokenList.indexOf(token), 1);
    }

    /**
     * Adds a calculated item from formula text and returns its item. The text is parsed against
     * the owner's cache with or without a leading equals sign. The new value is added to the cache
     * field and the items are rebuilt so it gets an item, which is then found by identity.
     */
    public PivotItem addFormulaFromText(TextBuffer name, TextBuffer textBuffer, CalendarSystem calendar) throws XlsException {
        int fieldCount = getOwner().getFieldCount();
        int i;
        // Looks for any field of the owner with autoShow on, or sorted with an alternate owner;
        // the loop leaves i equal to fieldCount when there is none.
        for (i = 0; i < fieldCount; i++) {
            FormulaTokenList field = getOwner().getField(i);
            if (field.isAutoShow() || field.isVisibleFlag() && field.getAlternateOwner() != null) {
                break;
            }
        }
        TextBuffer formulaText = textBuffer.charAt(0) == '=' ? textBuffer.substring(1) : textBuffer;
        FormulaContext context = new FormulaContext(getOwner().getCache(), true);
        FormulaCells.parse(formulaText, getOwner().getCache(), context);
        // a field filtered or sorted by data must not be referenced by the formula
        if (i < fieldCount) {
            FormulaPart[] parts = context.toParts();
            for (int i2 = 0; i2 < parts.length; i2++) {
                if (!parts[i2].isConstant() && !parts[i2].isItemRef()) {
                    throw new FieldException(FieldException.RESTRICTED_REFERENCE);
                }
            }
        }
        FormulaValue item = this.bifStorage.addFormula(name, formulaText);
        parseAndRebuild();
        return findTokenByRef(item);
    }

    /**
     * Returns the next item after i that is shown or forced visible, not blank and backed by a
     * value, or -1; pass -1 to search from the start.
     */
    public int findNextVisibleToken(int i) {
        for (int i2 = i + 1; i2 < getTokenListSize(); i2++) {
            PivotItem token = getTokenAtIndex(i2);
            if ((!token.isHidden() || token.isForcedVisible()) && !token.isBlank() && token.getFormulaValue() != null) {
                return i2;
            }
        }
        return -1;
    }

    /**
     * Counts the items that are visible, not blank and have a value, and returns the i-th of them
     * from 0. Unlike findNextVisibleToken, forced visibility does not count here.
     */
    public PivotItem getVisibleTokenAt(int i) {
        int i2 = 0;
        for (int i3 = 0; i3 < this.tokenList.size(); i3++) {
            PivotItem token = this.tokenList.get(i3);
            if (!token.isHidden() && !token.isBlank() && token.getFormulaValue() != null) {
                int i4 = i2;
                i2++;
                if (i == i4) {
                    return token;
                }
            }
        }
        return null;
    }

    /**
     * Steps offset such items away from the given one's legacy index, backward when negative,
     * forward when positive, and returns the item reached or null. From index 5 with offset -2,
     * where 4 is visible, 3 hidden and 2 visible, it returns the item at 2; an offset of 0 never
     * reaches zero and gives null.
     */
    public PivotItem insertTokenAt(PivotItem token, int offset) {
        int index = token.getLegacyNewIndex();
        if (offset < 0) {
            PivotItem other;
            do {
                if (--index < 0) {
                    return null;
                }
                other = this.tokenList.get(index);
            } while (other.isHidden() || other.isBlank() || other.getFormulaValue() == null || ++offset != 0);
            return other;
        }
        while (true) {
            index++;
            if (index >= this.tokenList.size()) {
                break;
            }
            PivotItem other = this.tokenList.get(index);
            if (!other.isHidden() && !other.isBlank() && other.getFormulaValue() != null && --offset == 0) {
                return other;
            }
        }
        return null;
    }

    public void createSnapshot() {
        // A snapshot is built only for a field showing top or bottom items; otherwise the field
        // stays unsnapshotted.
        if (isAutoShow()) {
            this.tokenSnapshot = new TokenSnapshot();
        }
    }

    public void clearSnapshot() {
        this.tokenSnapshot = null;
    }

    @Override
    public final boolean isResizable() {
        return this.resizable;
    }

    @Override
    public final boolean canMove() {
        return this.movable;
    }

    @Override
    public final boolean canResize() {
        return this.sizable;
    }

    @Override
    public final boolean canRotate() {
        return this.rotatable;
    }

    @Override
    public final boolean canDelete() {
        return this.deletable;
    }

    @Override
    public boolean isVisible() {
        return isDisplayed();
    }

    @Override
    public boolean isPrintable() {
        // True whenever the cache field has a group, which is what the format and matching code
        // test for.
        return getBifStorage().hasGroup();
    }

    @Override
    public TextBuffer getProperties() {
        // Without a name of its own the field shows its cache field's group name.
        TextBuffer properties = super.getProperties();
        if (properties == null) {
            properties = this.bifStorage.getGroupName();
        }
        return properties;
    }

    @Override
    public int findState(FormulaOperand operand) {
        return this.tokenList.indexOf(operand);
    }

    @Override
    public boolean matchesFilter(PivotPane area) {
        // In an area of kind 3 the field passes only when it has no visible items; a
        // FieldException while checking counts as not passing.
        boolean matchesFilter = super.matchesFilter(area);
        if (matchesFilter && area != null && area.getKind() == 3) {
            try {
                matchesFilter = !hasVisibleTokens();
            } catch (FieldException e) {
                matchesFilter = false;
            }
        }
        return matchesFilter;
    }

    @Override
    public void onReset() {
        super.onReset();
        this.tokenList.resetState();
    }

    @Override
    public void bind(SheetImpl owner) {
        // Marks the default format as used; the owner argument is not read.
        this.defaultFormat.setUsedIndexFlag();
    }

    /**
     * Adds a calculated item only when every field has no subtotals or just the single automatic
     * one, and every data item uses a function code other than 2 and not above 7 and belongs to a
     * field outside every area. The nested loop also rejects this field when it owns any data item
     * after the first.
     */
    @Override
    public PivotItem createProxy(String name, String formula, CalendarSystem calendar) throws XlsException {
        this.nameText.set(name);
        this.formulaText.set(formula);
        for (int i = 0; i < getOwner().getFieldCount(); i++) {
            FormulaTokenList field = getOwner().getField(i);
            if (field.getSubtotalCount() != 0 && (field.getSubtotalCount() != 1 || field.getSubtotalMode() != ChartOptions.Emphasis.AUTOMATIC)) {
                throw new InvalidRangeException(InvalidRangeException.SUBTOTALS_PRESENT);
            }
        }
        ItemSet seriesList = getOwner().getDataItems();
        for (int i2 = 0; i2 < seriesList.size(); i2++) {
            ChartSeriesValue series = seriesList.getDataItem(i2);
            short function = series.getFunctionCode();
            if (function == 2 || function > 7) {
                throw new InvalidRangeException(InvalidRangeException.UNSUPPORTED_FUNCTION);
            }
            if (series.getOwnerTable().getParent() != null) {
                throw new InvalidRangeException(InvalidRangeException.FIELD_ALREADY_USED);
            }
            for (int i3 = i2 + 1; i3 < seriesList.size(); i3++) {
                if (this == seriesList.getDataItem(i3).getOwnerTable()) {
                    throw new InvalidRangeException(InvalidRangeException.FIELD_ALREADY_USED);
                }
            }
        }
        return addFormulaFromText(this.nameText, this.formulaText, calendar);
    }

    /**
     * Counts the visible items among the regular ones, leaving out the subtotal tail; getSize may
     * build the list first.
     */
    @Override
    public int getDepth() throws FieldException {
        int i = 0;
        int size = getSize();
        for (int i2 = 0; i2 < size; i2++) {
            if (getTokenAtIndex(i2).isVisible()) {
                i++;
            }
        }
        return i;
    }

    /**
     * Checking the size first keeps an empty list from reaching getDepth, whose getSize would
     * build the list; with no items the cache field answers instead.
     */
    public boolean hasVisibleTokens() throws FieldException {
        if (getTokenListSize() > 0) {
            return getDepth() > 0;
        }
        return this.bifStorage.hasVisibleItems();
    }

    /**
     * The settings of the field's items as a data field's source field gives them: its options.
     */
    @Override
    protected OptionSet getItemSet() {
        return getTextFormat();
    }

    @Override
    protected void setItemSet(OptionSet options) throws XlsException {
        setTextFormat((ChartOptionsImpl) options);
    }

    @Override
    public ChartOptionsImpl getTextFormat() {
        // Returns a new options object on each call, loaded from this field's current settings.
        ChartOptionsImpl options = new ChartOptionsImpl(getContext());
        options.loadFrom(this);
        return options;
    }

    /**
     * Saves the options only when at least one entry among commit's count is set, found scanning
     * from the last; with all unset it throws and nothing changes. After saving, the owner is
     * invalidated.
     */
    @Override
    public void setTextFormat(ChartOptionsImpl options) throws XlsException {
        boolean anySet = false;
        int commit = options.commit();
        while (true) {
            commit--;
            if (commit >= 0) {
                anySet = options.isSet(commit);
                if (anySet) {
                    break;
                }
            } else {
                break;
            }
        }
        if (!anySet) {
            throw new FieldException(FieldException.NO_VISIBLE_ITEM);
        }
        options.saveTo(this);
        getOwner().invalidate();
    }

    @Override
    public FormulaOperand getStateAt(int i) {
        // Integer.MAX_VALUE stands for the default state; any other value is a list index.
        if (i != Integer.MAX_VALUE) {
            return getTokenAtIndex(i);
        }
        return getDefaultState();
    }

    /**
     * A field outside every area with no items is built first, forced; the result counts the
     * regular items only, so 7 items with 2 subtotals give 5.
     */
    @Override
    public int getSize() throws FieldException {
        if (getParent() == null && getTokenListSize() == 0) {
            rebuildTokens(true, false);
        }
        return getTokenListSize() - getSubtotalCount();
    }

    public int getTokenCountNoVisible() {
        return getTokenListSize();
    }

    /**
     * Fails when a field is used more than once, or when any custom-mode field has none of flags
     * 0, 1, 3, 4, 5 or 6 on; custom mode with only flag 2 on therefore fails.
     */
    public void validateSubtotalUsage() throws IllegalStateException {
        SheetImpl owner = getOwner();
        if (owner.hasDuplicateFields()) {
            throw new IllegalStateException("Field Used Multiple Times");
        }
        int fieldCount = owner.getFieldCount();
        for (int i = 0; i < fieldCount; i++) {
            FormulaTokenList field = owner.getField(i);
            if (field.getSubtotalMode() == ChartOptions.Emphasis.CUSTOM && !field.isSubtotalEnabled(0) && !field.isSubtotalEnabled(1) && !field.isSubtotalEnabled(3) && !field.isSubtotalEnabled(4) && !field.isSubtotalEnabled(5) && !field.isSubtotalEnabled(6)) {
                throw new IllegalStateException("Cannot Use Custom Subtotals");
            }
        }
    }

    /**
     * Fails as soon as the field holds any item.
     */
    public void validateAlternateStorage() throws IllegalStateException {
        if (this.tokenList.size() > 0) {
            throw new IllegalStateException("Cannot Use Alternate BifStorage");
        }
    }

    private int lastIndex = -1;

    public void setLastIndex(int index) {
        this.lastIndex = index;
    }

    public int getLastIndex() {
        return this.lastIndex;
    }

    public void setNameText(String str) {
    }

    public void setFormulaText(String str) {
    }

    public void setFlagFromBool(boolean value) {
        setSelected(value);
    }

    public void setDropDownsShown(boolean value) {
    }

    public void setLevelHidden(boolean value) {
    }

    public void setMultipleSelection(boolean value) {
        this.multipleSelection = value;
    }

    public void setMemberPropertyShown(boolean value) {
    }

    public void setBlankRowOption(boolean value) {
        setBlankRowAfter(value);
    }

    public void setPageBreakOption(boolean value) {
        setPageBreakAfter(value);
    }

    public void setMovableOption(boolean value) {
        setMovable(value);
    }

    public void setSizableOption(boolean value) {
        setSizable(value);
    }

    public void setOutlineOption(boolean value) {
        setOutline(value);
    }

    public void setRotatableOption(boolean value) {
        setRotatable(value);
    }

    public void setSubtotalTopOption(boolean value) {
        setSubtotalTop(value);
    }

    public void setDeletableOption(boolean value) {
        setDeletable(value);
    }

    public void setResizableOption(boolean value) {
        setResizable(value);
    }

    public void setAllItemsOption(boolean value) {
        setAllItemsShown(value);
    }

    public void setServerFieldOption(boolean value) {
    }

    public void setTopItemsOption(boolean value) {
        setShowTopItems(value);
    }

    public void setNewItemsHiddenOption(boolean value) {
    }

    public boolean isOlapField() {
        return false;
    }

    public void setSortDefaultOption(boolean value) {
        this.sortDefault = value;
    }

    public void setDragOption(boolean value) {
        this.dragAllowed = value;
    }

    public void setItemLimit(int limit) {
        setSubtotalLimit(limit);
    }

    public void setMeasureFilterOption(boolean value) {
    }

    public void setIncludeNewItemsOption(boolean value) {
    }

    /**
     * Turning automatic off sets no subtotals even from custom mode, unlike setDefaultSubtotal,
     * which leaves custom mode alone.
     */
    public void setAutomaticSubtotal(boolean automatic) {
        setSubtotalMode(automatic ? ChartOptions.Emphasis.AUTOMATIC : ChartOptions.Emphasis.NONE);
    }

    public void setSubtotalOne(boolean enabled) {
        setSubtotalEnabled(0, enabled);
    }

    public boolean isSubtotalOne() {
        return isSubtotalEnabled(0);
    }

    public void setSubtotalTwo(boolean enabled) {
        setSubtotalEnabled(1, enabled);
    }

    public boolean isSubtotalTwo() {
        return isSubtotalEnabled(1);
    }

    public void setSubtotalThree(boolean enabled) {
        setSubtotalEnabled(2, enabled);
    }

    public boolean isSubtotalThree() {
        return isSubtotalEnabled(2);
    }

    public void setSubtotalFour(boolean enabled) {
        setSubtotalEnabled(3, enabled);
    }

    public boolean isSubtotalFour() {
        return isSubtotalEnabled(3);
    }

    public void setSubtotalFive(boolean enabled) {
        setSubtotalEnabled(4, enabled);
    }

    public boolean isSubtotalFive() {
        return isSubtotalEnabled(4);
    }

    public void setSubtotalSix(boolean enabled) {
        setSubtotalEnabled(5, enabled);
    }

    public boolean isSubtotalSix() {
        return isSubtotalEnabled(5);
    }

    public void setSubtotalSeven(boolean enabled) {
        setSubtotalEnabled(6, enabled);
    }

    public boolean isSubtotalSeven() {
        return isSubtotalEnabled(6);
    }

    public void setSubtotalEight(boolean enabled) {
        setSubtotalEnabled(7, enabled);
    }

    public boolean isSubtotalEight() {
        return isSubtotalEnabled(7);
    }

    public void setSubtotalNine(boolean enabled) {
        setSubtotalEnabled(8, enabled);
    }

    public boolean isSubtotalNine() {
        return isSubtotalEnabled(8);
    }

    public void setSubtotalTen(boolean enabled) {
        setSubtotalEnabled(9, enabled);
    }

    public boolean isSubtotalTen() {
        return isSubtotalEnabled(9);
    }

    public void setSubtotalEleven(boolean enabled) {
        setSubtotalEnabled(10, enabled);
    }

    /**
     * Enabling also switches the mode to custom. When setSubtotalFlag throws because data items
     * exist, the exception is caught and neither flag nor mode changes.
     */
    private void setSubtotalEnabled(int i, boolean enabled) {
        try {
            setSubtotalFlag(i, enabled);
            if (enabled) {
                setSubtotalMode(ChartOptions.Emphasis.CUSTOM);
            }
        } catch (InvalidRangeException e) {
        }
    }

    public boolean isSubtotalEleven() {
        return isSubtotalEnabled(10);
    }

    public void setPropertyCellShown(boolean value) {
    }

    public void setPropertyTipShown(boolean value) {
    }

    public void setDescription(String str) {
    }

    public void setLabel(String str) {
    }

    /**
     * How many items a page field shows on one page of its list.
     */
    public void setItemPageCount(int count) {
        this.itemPageCount = count;
    }

    public int getItemPageCount() {
        return this.itemPageCount;
    }

    private int itemPageCount = 10;

    public void setIntFlag(int i) {
        setCachedIndex(i);
    }

    /**
     * 0 turns sorting off, 1 sorts ascending and any other value descending; getSubtotalState
     * gives back 0, 1 or 2.
     */
    public void setSortType(int type) {
        setAutoSort(type != 0);
        setSortAscending(type == 1);
    }

    private int addedCount = 0;

    /**
     * Counts regular items as they are appended; a subtotal item sets subtotalCount to everything
     * beyond them, so 4 regular items then 2 subtotals leave a count of 2. addedCount is never
     * reset here, so the count matches only when every regular item came through this method.
     */
    public PivotItem appendToken(int type, int valueIndex) throws FieldException {
        PivotItem token = createToken(type, valueIndex, null);
        if (token.isRegular()) {
            this.addedCount++;
        } else {
            setSubtotalCount(getTokenListSize() - this.addedCount);
        }
        return token;
    }

    public void setDrillStateOption(boolean value) {
    }

    /**
     * 1 rows, 2 columns, 4 pages; outside those areas 8 when the field is selected, else 0.
     */
    public int getTokenKind() {
        PivotPane parent = getParent();
        if (parent == getOwner().getRowArea()) {
            return 1;
        }
        if (parent == getOwner().getColumnArea()) {
            return 2;
        }
        if (parent == getOwner().getPageArea()) {
            return 4;
        }
        if (isSelected()) {
            return 8;
        }
        return 0;
    }

    public String getSource() {
        return null;
    }

    public boolean isDropDownsShown() {
        return true;
    }

    public boolean isLevelHidden() {
        return false;
    }

    public String getMemberProperty() {
        return null;
    }

    public boolean isMultipleSelection() {
        return this.multipleSelection;
    }

    public boolean isMemberPropertyShown() {
        return false;
    }

    public boolean isBlankRowOption() {
        return isBlankRowAfter();
    }

    public boolean isPageBreakOption() {
        return isPageBreakAfter();
    }

    public boolean isMovableOption() {
        return canMove();
    }

    public boolean isSizableOption() {
        return canResize();
    }

    public boolean isOutlineOption() {
        return isOutline();
    }

    public boolean isRotatableOption() {
        return canRotate();
    }

    public boolean isSubtotalTopOption() {
        return isSubtotalTop();
    }

    public boolean isDeletableOption() {
        return canDelete();
    }

    public boolean isResizableOption() {
        return isResizable();
    }

    public boolean isAllItemsOption() {
        return isAllItemsShown();
    }

    public boolean isServerFieldOption() {
        return false;
    }

    public boolean isTopItemsOption() {
        return isShowTopItems();
    }

    public boolean isSortDefaultOption() {
        return this.sortDefault;
    }

    public boolean isDragOption() {
        return this.dragAllowed;
    }

    public int getSubtotalFlag() {
        return getSubtotalLimit();
    }

    public int getSubtotalState() {
        // 0 when sorting is off, 1 ascending, 2 descending.
        return isVisibleFlag() ? isVisibleFlag2() ? 1 : 2 : 0;
    }

    public boolean isMeasureFilterOption() {
        return false;
    }

    public boolean isIncludeNewItemsOption() {
        return false;
    }

    public int getDefaultSubtotal() {
        // Always recomputes the cached recalc owner position before returning it.
        return getBifIndex(true);
    }

    public boolean isPropertyCellShown() {
        return false;
    }

    public boolean isPropertyTipShown() {
        return false;
    }

    public String getDisplayCaption() {
        return null;
    }

    public boolean isNotEmptyMode() {
        return getSubtotalMode() != ChartOptions.Emphasis.NONE;
    }

    /**
     * The field's position among the fields of its table, the position of its cache field.
     */
    public int getFieldIndex() {
        return this.fieldIndex;
    }

    /**
     * Keeps the base class's legacy index equal to the field index.
     */
    public void setFieldIndex(int index) {
        this.fieldIndex = index;
        setLegacyNewIndex(index);
    }

    /**
     * The number of the field's items, its subtotal items left out.
     */
    public int itemCount() {
        return getTokenListSize() - getSubtotalCount();
    }

    /**
     * Marks every item as having no records, before the records are counted again.
     */
    public void clearData() {
        // a calculated item has data: its formula's items' records
        for (int i = 0; i < getTokenListSize(); i++)
            getTokenAtIndex(i).setHasData(getTokenAtIndex(i).isFormula());
    }

    /**
     * Marks the item holding the value as having records.
     */
    public void noteValue(FormulaValue value) {
        // A null value or one without a lookup entry is ignored.
        if (value == null)
            return;
        PivotItem item = this.tokenList.lookup(value.getLegacyNewIndex());
        if (item != null)
            item.setHasData(true);
    }

    /**
     * Whether the field's cache field gives it a number format of its own.
     */
    public boolean hasOwnFormat() {
        // True when the cache field carries a format or a group.
        return getBifStorage().getFormatWriter() != null || isPrintable();
    }

    public boolean isCompact() {
        return isCompactForm();
    }

    public void setCompact(boolean compact) {
        setCompactForm(compact);
    }

    /**
     * Whether the field's items head their own blocks, as outline layouts show them.
     */
    public boolean isOutline() {
        return this.outline;
    }

    public void setOutline(boolean outline) {
        this.outline = outline;
    }

    /**
     * Whether the field's subtotals come above its blocks rather than below them.
     */
    public boolean isSubtotalTop() {
        return this.subtotalTop;
    }

    public void setSubtotalTop(boolean top) {
        this.subtotalTop = top;
    }

    private String subtotalCaption;
    private boolean sortApplied;

    /**
     * Whether the field's items are sorted by the totals of a data item.
     */
    public boolean isSortedByData() {
        return isVisibleFlag() && hasAlternateOwner();
    }

    public boolean isDescending() {
        return !isVisibleFlag2();
    }

    /**
     * Whether the last data sort of the field's blocks succeeded.
     */
    public boolean isSortApplied() {
        return this.sortApplied;
    }

    public void setSortApplied(boolean applied) {
        this.sortApplied = applied;
    }

    /**
     * Puts the items in their sort order: by the totals of the data item the field is sorted by,
     * or by their values, and keeps the top items when only those are shown.
     */
    public void prepareSort() {
        // Items are evaluated and reordered only while autoSort is on, and their legacy indexes
        // reset to the new order; the snapshot is always rebuilt, though createSnapshot keeps one
        // only for a field showing top or bottom items.
        if (isVisibleFlag()) {
            getEvaluation().evaluate();
            getEvaluation().reorder();
            this.tokenList.resetLegacyIndices();
        }
        clearSnapshot();
        createSnapshot();
    }

    /**
     * Sorts the field by its data item when it is the only field sorted so, at the head of its
     * area.
     */
    public void applySingleSort() {
        // Sorts regardless of autoSort and records that the sort ran.
        getEvaluation().evaluate();
        getEvaluation().reorder();
        this.tokenList.resetLegacyIndices();
        this.sortApplied = true;
    }

    /**
     * Whether the field's item index must be built again: its cache field changed since the
     * items were built.
     */
    public boolean needsReindex() {
        return this.cachedCount != getBifStorage().getCounter();
    }

    /**
     * The label mode of the field's header lines: 0 compact, 1 a line of its own.
     */
    public int getLabelMode() {
        return isCompactForm() ? 0 : 1;
    }

    /**
     * Whether the field's items head their blocks on lines of their own.
     */
    public boolean showsItemLabels() {
        return isOutline();
    }

    /**
     * Whether the field shows subtotals when it is the last of its area: only custom subtotals
     * do.
     */
    public boolean showsLastSubtotals() {
        return hasCustomSubtotals();
    }

    /**
     * Whether some item of the field carries subtotals of its own.
     */
    public boolean hasItemSubtotals() {
        // Scans every item, the subtotal tail included.
        for (int i = 0; i < getTokenListSize(); i++)
            if (getTokenAtIndex(i).isSubtotaled())
                return true;
        return false;
    }

    /**
     * Whether some item of the field is worked out by a formula.
     */
    public boolean hasFormulaItems() {
        for (int i = 0; i < getTokenListSize(); i++) {
            PivotItem item = getTokenAtIndex(i);
            // An item counts when it is a formula itself, or when its cache value is a calculated
            // item of the cache field.
            if (item.isFormula() || item.getFormulaValue() != null && getBifStorage().isCalculatedItem(item.getFormulaValue()))
                return true;
        }
        return false;
    }

    /**
     * The index of the next item after position that has no records and is shown, -1 when there
     * is none.
     */
    public int nextMissingItem(int position) {
        // Only regular items after position are checked; a missing item counts when it is visible
        // or kept hidden.
        for (int i = position + 1; i < itemCount(); i++) {
            PivotItem item = getTokenAtIndex(i);
            if (item.hasNoData() && (!item.isHidden() || item.isKeptHidden()))
                return i;
        }
        return -1;
    }

    /**
     * The index of the item showing the given text, -1 when there is none.
     */
    public int findItem(com.selnotia.core.ArrayFormula text) {
        // Compares each regular item's caption with the text through the context; items without a
        // caption are skipped.
        for (int i = 0; i < itemCount(); i++) {
            TextBuffer caption = getTokenAtIndex(i).getCaption();
            if (caption != null && caption.compareWith(getContext(), text, true) == 0)
                return i;
        }
        return -1;
    }

    /**
     * The node the field's slot takes in a subtotal line: the item standing for all its items.
     */
    public FormulaOperand getSubtotalNode() {
        return getDefaultState();
    }

    public String getSubtotalCaption() {
        return this.subtotalCaption;
    }

    public void setSubtotalCaption(String caption) {
        this.subtotalCaption = caption;
    }

    @Override
    public boolean showsAllItems() {
        return isAllItemsShown();
    }

    @Override
    public boolean isValid() {
        // Also fails once the cache field is gone or disposed.
        return super.isValid() && getBifStorage() != null && !getBifStorage().isDisposed();
    }

    // ---- the field's settings as pivotField elements and field records name them

    private boolean dataField;
    private short declaredAxis;
    private boolean showDropDowns = true;
    private boolean hiddenLevel;
    private String uniqueMemberProperty;
    private boolean allDrilled;
    private FormatWriter numberFormat;
    private boolean serverField;
    private boolean hideNewItems;
    private boolean measureFilter;
    private boolean includeNewItemsInFilter;
    private boolean dataSourceSort;
    private boolean showPropCell;
    private boolean showPropTip;
    private int hierarchy = -1;
    private String hierarchyName;
    private String caption;

    /**
     * The field's own name, null when it shows its cache field's name.
     */
    public String getName() {
        TextBuffer name = getNameText();
        return name != null ? name.toString() : null;
    }

    public void setName(String name) {
        setName(name != null ? new com.selnotia.core.ArrayFormula(name) : null);
    }

    /**
     * The area the field is in: 1 rows, 2 columns, 4 pages, 8 data only, 0 none; before the table
     * places it, the area a file declared.
     */
    public int getAxis() {
        // The area the field sits in wins; a field in another area reports 0, and only a field
        // outside every area and not selected falls back to the declared axis, so declared 2 gives
        // 2.
        int kind = getTokenKind();
        return kind != 0 || getParent() != null ? kind : this.declaredAxis;
    }

    public void setAxis(short axis) {
        this.declaredAxis = axis;
    }

    /**
     * Whether a data item of the table totals this field.
     */
    public boolean isDataField() {
        // True when set explicitly or when any data item of the owner belongs to this field.
        if (this.dataField)
            return true;
        com.selnotia.sheet.pivot.ItemSet items = getOwner().getDataItems();
        for (int i = 0; i < items.size(); i++)
            if (items.getDataItem(i).getOwnerTable() == this)
                return true;
        return false;
    }

    public void setDataField(boolean dataField) {
        this.dataField = dataField;
    }

    public boolean isShowDropDowns() {
        return this.showDropDowns;
    }

    public void setShowDropDowns(boolean show) {
        this.showDropDowns = show;
    }

    public boolean isHiddenLevel() {
        return this.hiddenLevel;
    }

    public void setHiddenLevel(boolean hidden) {
        this.hiddenLevel = hidden;
    }

    public String getUniqueMemberProperty() {
        return this.uniqueMemberProperty;
    }

    public void setUniqueMemberProperty(String property) {
        this.uniqueMemberProperty = property;
    }

    public boolean isAllDrilled() {
        return this.allDrilled;
    }

    public void setAllDrilled(boolean drilled) {
        this.allDrilled = drilled;
    }

    /**
     * The number format the field's items show with, null for the cache field's.
     */
    public FormatWriter getNumberFormat() {
        return this.numberFormat;
    }

    public void setNumberFormat(FormatWriter format) {
        this.numberFormat = format;
    }

    /**
     * Takes the book's number format with the given id; 0 or an id the book lacks leaves the
     * field without one of its own.
     */
    public void setNumFmtId(int id) {
        // Clears the format first, so an id of 0 or below, or one no book format has as its legacy
        // index, leaves none; the first matching format is taken.
        this.numberFormat = null;
        if (id <= 0)
            return;
        com.selnotia.sheet.Workbook book = getBook();
        for (int i = 0; i < book.getNumberFormatCount(); i++) {
            FormatWriter format = book.getNumberFormat(i);
            if (format != null && format.getLegacyNewIndex() == id) {
                this.numberFormat = format;
                return;
            }
        }
    }

    /**
     * Drag options map onto the layout flags: row to movable, column to sizable, page to
     * rotatable, data to resizable, off to deletable.
     */
    public boolean isDragToRow() {
        return canMove();
    }

    public void setDragToRow(boolean drag) {
        setMovable(drag);
    }

    public boolean isDragToCol() {
        return canResize();
    }

    public void setDragToCol(boolean drag) {
        setSizable(drag);
    }

    public boolean isDragToPage() {
        return canRotate();
    }

    public void setDragToPage(boolean drag) {
        setRotatable(drag);
    }

    public boolean isDragToData() {
        return isResizable();
    }

    public void setDragToData(boolean drag) {
        setResizable(drag);
    }

    public boolean isDragOff() {
        return canDelete();
    }

    public void setDragOff(boolean drag) {
        setDeletable(drag);
    }

    public boolean isMultipleItemSelectionAllowed() {
        return isMultipleSelection();
    }

    public void setMultipleItemSelectionAllowed(boolean allowed) {
        setMultipleSelection(allowed);
    }

    public boolean isShowAll() {
        return isAllItemsShown();
    }

    public void setShowAll(boolean show) {
        setAllItemsShown(show);
    }

    public boolean isInsertBlankRow() {
        return isBlankRowAfter();
    }

    public void setInsertBlankRow(boolean insert) {
        setBlankRowAfter(insert);
    }

    public boolean isInsertPageBreak() {
        return isPageBreakAfter();
    }

    public void setInsertPageBreak(boolean insert) {
        setPageBreakAfter(insert);
    }

    public boolean isServerField() {
        return this.serverField;
    }

    public void setServerField(boolean server) {
        this.serverField = server;
    }

    /**
     * Whether the top items, rather than the bottom ones, are the ones shown.
     */
    public boolean isTopAutoShow() {
        return isShowTopItems();
    }

    public void setTopAutoShow(boolean top) {
        setShowTopItems(top);
    }

    public boolean isHideNewItems() {
        return this.hideNewItems;
    }

    public void setHideNewItems(boolean hide) {
        this.hideNewItems = hide;
    }

    public boolean isMeasureFilter() {
        return this.measureFilter;
    }

    public void setMeasureFilter(boolean filter) {
        this.measureFilter = filter;
    }

    public boolean isIncludeNewItemsInFilter() {
        return this.includeNewItemsInFilter;
    }

    public void setIncludeNewItemsInFilter(boolean include) {
        this.includeNewItemsInFilter = include;
    }

    /**
     * 0 manual, 1 ascending, 2 descending.
     */
    public int getSortType() {
        return getSubtotalState();
    }

    public boolean isDataSourceSort() {
        return this.dataSourceSort;
    }

    public void setDataSourceSort(boolean sort) {
        this.dataSourceSort = sort;
    }

    public boolean isNonAutoSortDefault() {
        return isSortDefaultOption();
    }

    public void setNonAutoSortDefault(boolean value) {
        setSortDefaultOption(value);
    }

    /**
     * The data item the top or bottom items are ranked by, -1 for none.
     */
    public int getRankBy() {
        // Recomputes only while a ranking owner is set; otherwise returns whatever setRankBy last
        // stored.
        return getBifIndex(hasRecalcOwner());
    }

    public void setRankBy(int index) {
        setCachedIndex(index);
    }

    public boolean isDefaultSubtotal() {
        return getSubtotalMode() == ChartOptions.Emphasis.AUTOMATIC;
    }

    /**
     * Turns the automatic subtotal on, or off when the field has it.
     */
    public void setDefaultSubtotal(boolean automatic) {
        // Turning it off changes the mode only from automatic, so custom subtotals survive.
        if (automatic)
            setSubtotalMode(ChartOptions.Emphasis.AUTOMATIC);
        else if (isDefaultSubtotal())
            setSubtotalMode(ChartOptions.Emphasis.NONE);
    }

    /**
     * The named subtotals map to flag indexes in order: sum 0, counta 1, average 2, max 3, min 4,
     * product 5, count 6, stddev 7, stddevp 8, var 9, varp 10.
     */
    public boolean isSumSubtotal() {
        return isSubtotalOne();
    }

    public void setSumSubtotal(boolean on) {
        setSubtotalOne(on);
    }

    public boolean isCountASubtotal() {
        return isSubtotalTwo();
    }

    public void setCountASubtotal(boolean on) {
        setSubtotalTwo(on);
    }

    public boolean isAvgSubtotal() {
        return isSubtotalThree();
    }

    public void setAvgSubtotal(boolean on) {
        setSubtotalThree(on);
    }

    public boolean isMaxSubtotal() {
        return isSubtotalFour();
    }

    public void setMaxSubtotal(boolean on) {
        setSubtotalFour(on);
    }

    public boolean isMinSubtotal() {
        return isSubtotalFive();
    }

    public void setMinSubtotal(boolean on) {
        setSubtotalFive(on);
    }

    public boolean isProductSubtotal() {
        return isSubtotalSix();
    }

    public void setProductSubtotal(boolean on) {
        setSubtotalSix(on);
    }

    public boolean isCountSubtotal() {
        return isSubtotalSeven();
    }

    public void setCountSubtotal(boolean on) {
        setSubtotalSeven(on);
    }

    public boolean isStdDevSubtotal() {
        return isSubtotalEight();
    }

    public void setStdDevSubtotal(boolean on) {
        setSubtotalEight(on);
    }

    public boolean isStdDevPSubtotal() {
        return isSubtotalNine();
    }

    public void setStdDevPSubtotal(boolean on) {
        setSubtotalNine(on);
    }

    public boolean isVarSubtotal() {
        return isSubtotalTen();
    }

    public void setVarSubtotal(boolean on) {
        setSubtotalTen(on);
    }

    public boolean isVarPSubtotal() {
        return isSubtotalEleven();
    }

    public void setVarPSubtotal(boolean on) {
        setSubtotalEleven(on);
    }

    public boolean isShowPropCell() {
        return this.showPropCell;
    }

    public void setShowPropCell(boolean show) {
        this.showPropCell = show;
    }

    public boolean isShowPropTip() {
        return this.showPropTip;
    }

    public void setShowPropTip(boolean show) {
        this.showPropTip = show;
    }

    // ---- the field as a page field

    /**
     * The item a page field filters by, -1 when it shows all items.
     */
    public int getItemIndex() {
        // Same as getSelectedIndex, so only a page field may ask and no selection gives -1.
        return getSelectedIndex();
    }

    public void setItem(int index) {
        // 32765 clears the selection; any other index selects the item at that list position.
        try {
            setSelectedIndex(index);
        } catch (FieldException e) {
            // An index the field has no item for leaves the page field showing all items.
        }
    }

    public int getHierarchy() {
        return this.hierarchy;
    }

    public void setHier(int hierarchy) {
        this.hierarchy = hierarchy;
    }

    /**
     * The name of the hierarchy of a page field of an OLAP source.
     */
    public String getHierarchyName() {
        return this.hierarchyName;
    }

    public void setHierarchyName(String name) {
        this.hierarchyName = name;
    }

    public String getCaption() {
        return this.caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    // ---- the field's items as item references read them

    public PivotItem getLinkByIndex(int index) {
        return getTokenAtIndex(index);
    }

    public PivotItem getLinkAt(int index) {
        return getTokenAtIndex(index);
    }

    /**
     * The index of the item showing the given text, -1 when none does.
     */
    public int indexOfLink(TextBuffer text) {
        // Only regular items are searched, as findItem stops at itemCount.
        return findItem(text);
    }
}
