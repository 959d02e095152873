/*
 * Collects the distinct values of one field of a sheet's cache and, for a grouping field, the
 * FillBase group built over a base field's values. Add methods deduplicate through one lookup map
 * or slot per value kind and append new values to the value list, while a locked add outside the
 * pending group also appends the value to lockedValues, which getFixedValue reads by record
 * position. Locked numbers added to an empty field can wait in a pending CacheGroup until a read
 * or an add of another kind resolves it into the list; the resolving flag sends adds made during
 * that resolve straight to the list. finishLoad derives the summary flags from the values through
 * refreshFlags, records their bounds and drops the lookup maps, after which findValue scans the
 * list instead. Listeners hear begin and end notices through the dispatcher, and calculated items
 * pair detached reference values with parsed formulas.
 */
package com.selnotia.chart.ref;

import com.selnotia.pivot.SheetData;
import com.selnotia.biff.RangeException;
import com.selnotia.biff.Evaluation;
import com.selnotia.util.Base64Util;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.CalendarSystem;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable;
import com.selnotia.util.Copyable2;
import com.selnotia.util.DoubleList;
import com.selnotia.util.ExcelDate;
import com.selnotia.util.FormatWriter;
import com.selnotia.util.IndexArray;
import com.selnotia.util.ListenerList;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.TextComparator;
import com.selnotia.util.XlsException;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Map;

public class CacheField extends com.selnotia.util.IndexEntry implements Disposable, com.selnotia.util.TrackedItem {

    /**
     * The one ErrorValue that stands for empty cells; ensureBlank creates it on first use and
     * reuses it, resetCaches clears it with the lookup maps, and rebuildCaches or copyValue set it
     * again.
     */
    private FormulaValue blankValue;

    /**
     * Slot 0 holds the true value and slot 1 the false value, so each boolean enters the value
     * list at most once while the slots are filled.
     */
    private FormulaValue[] boolValues;


    /**
     * Maps DateValue.toKey of a date to its DateValue; created on first use with dateCacheCapacity
     * and set back to null by resetCaches.
     */
    private Map dateCache;

    /**
     * Maps a Double to its NumberValue; Double keys treat 0.0 and -0.0 as different and NaN as
     * equal to itself, so addNumber stores 0.0 and -0.0 as two values.
     */
    private Map numberCache;

    /**
     * Maps an Integer key to its ArrayValue; for error values the key is the converted error code,
     * not the raw number.
     */
    private Map integerCache;

    /**
     * Maps name text to its reference value; a RefMap built with the sheet's comparator, so key
     * matching follows getBindings.
     */
    private Map refCache;

    /**
     * Initial capacity for the next dateCache: 1024 at first, then the size the map had when
     * resetCaches last dropped it, so a rebuilt map starts near its last size. The two capacity
     * fields below work the same way for numbers and references.
     */
    private int dateCacheCapacity;

    private int numberCacheCapacity;

    private int refCacheCapacity;

    /**
     * True only while resolveGroup runs cacheGroup.resolve; every add method tests it so that
     * values the resolve adds go straight to the value list rather than into the group again or
     * into a nested resolve.
     */
    private boolean resolving;

    /**
     * Start index given by setIndexHint before the field has any value; the locked addNumber that
     * starts a NumberGroup hands it over and clears it.
     */
    private int pendingIndex;

    private boolean pendingFlag;

    /**
     * Package-level mark that makes needsRebuild report true.
     */
    private boolean cached;

    private boolean disposed;

    /**
     * The field's distinct values in the order they were added, until compactValues or
     * applyDefaultSort reorders them; a value's position here is its item index.
     */
    private FormulaValue.ValueList values;


    private EventDispatcher dispatcher;


    /**
     * The field's name, null until a constructor or setGroupName gives one; copy duplicates the
     * buffer so copies do not share it.
     */
    private TextBuffer groupName;


    /**
     * Flags R through E are set from outside or by createGroup and refreshFlags, and copy and
     * compare carry all of them. refreshFlags derives W (numbers), Y (text, blank or other kinds),
     * C (dates), Z (cleared by numbers and dates), B (cleared by every kind but dates) and X (all
     * numbers whole).
     */
    private boolean flagR;

    private boolean flagS;

    private boolean flagT;

    private boolean flagU;

    /**
     * When set, createGroup builds a number or date axis group and applyMinMax widens that axis
     * over the values.
     */
    private boolean flagV;

    private boolean flagW;

    private boolean flagX;

    private boolean flagY;

    private boolean flagZ;

    private boolean flagA;

    private boolean flagB;

    private boolean flagC;

    /**
     * Marks a calculated field: isCalculated returns it, and addTextFormula and getFormulaText
     * refuse to run without it.
     */
    private boolean flagD;

    private boolean flagE;


    /**
     * Changed only by incrementCounter; copy and compare carry it.
     */
    private int counter;

    /**
     * The grouping built over this field by createGroup, or null; when present, several readers
     * return its values before the value list.
     */
    private FillBase group;

    /**
     * Locked numbers waiting to be resolved into the value list; while non-null, getValueCount,
     * getFixedValue and getPendingValue read from it.
     */
    private CacheGroup cacheGroup;

    private SheetData sheet;


    /**
     * Anonymous subclass whose isLocked answers true; holds one entry per locked add, in add
     * order.
     */
    private FormulaValue.ValueList lockedValues;


    private FormatWriter formatWriter;


    /**
     * Built once per field and reused for every begin notice; its dispatch calls onBeginChange.
     * endNotice does the same with onEndChange.
     */
    private ChangeEvent beginNotice;


    private ChangeEvent endNotice;


    /**
     * Flags N through TT summarize the kinds of values, and the containsX readers and setContainsX
     * writers map to them: P semi-mixed, N non-date, Q string, TT blank, O mixed, RR number, SS
     * integer. refreshFlags recomputes every one of them.
     */
    private boolean flagN;

    private boolean flagO;

    private boolean flagP;

    private boolean flagQ;

    private boolean flagRR;

    private boolean flagSS;

    private boolean flagTT;


    public static class CacheValueList extends DoubleList {


        /**
         * Returns the current count clamped to 100 through 25000: 40 entries give 100, 5000 give
         * 5000, 100000 give 25000.
         */
        @Override
        public int growthStep() {
            return Math.min(25000, Math.max(100, count()));
        }


        /**
         * Returns an empty list; copy fills it afterwards.
         */
        @Override
        public final Copyable2 newInstance(CopyInfo copyInfo) {
            return new CacheValueList();
        }


        @Override
        public final void copy(Constraint const1, CopyInfo copyinfo) {
            super.copy(const1, copyinfo);
        }
    }


    /**
     * Array of cache fields that keeps a typed view of its element array, refreshed whenever the
     * base class installs a new one, so get returns a CacheField without a cast.
     */
    public static class CacheFieldArray extends IndexArray {


        private CacheField[] fields;


        @Override
        protected Copyable2 newCopyInstance(CopyInfo copyInfo) {
            return new CacheFieldArray();
        }


        @Override
        protected void setElements(Object[] os) {
            super.setElements(os);
            // The cast succeeds only when the installed array is a CacheField[].
            fields = (CacheField[]) os;
        }


        protected CacheField cacheFieldAt(int i) {
            return fields[i];
        }


        @Override
        public CacheField get(int i) {
            return fields[i];
        }


        /**
         * Scans the fields after start for one whose name matches name under that field's sheet
         * owner; pass -1 to start at index 0, and -1 comes back when no later field matches.
         * Example: names A, B, A with start 0 return 2.
         */
        public int findNextMatch(TextBuffer name, int start) {
            for (int i = start + 1; i < size(); i++) {
                CacheField field = cacheFieldAt(i);
                if (field.getGroupName().compareTo(field.getSheet().getCacheOwner(), name, true) == 0)
                    return i;
            }
            return -1;
        }


        public CacheFieldArray() {
            super(CacheField.class);
        }
    }


    /**
     * Event carrying the field as its source; the base dispatch does nothing, so only subclasses
     * that override it reach a listener.
     */
    public static class ChangeEvent extends EventObject {


        protected void dispatch(CacheListener listener) throws IllegalStateException {
        }


        ChangeEvent(CacheField field) {
            super(field);
        }
    }


    /**
     * Lets each ChangeEvent pick the listener method: dispatch hands the event and listener on to
     * ChangeEvent.dispatch, and the listener type is CacheListener.
     */
    public static class EventDispatcher extends ListenerList<IllegalStateException> {


        @Override
        protected void dispatch(EventListener listener, EventObject object) throws IllegalStateException {
            ((ChangeEvent) object).dispatch((CacheListener) listener);
        }


        public EventDispatcher() {
            super(CacheListener.class);
        }
    }

    /**
     * Bounds of the field's number or date values; hasBounds tells whether any setter has given
     * them, and finishLoad only widens bounds already present.
     */
    private double minValue = 0.0D;

    private double maxValue = 0.0D;

    private boolean hasBounds = false;

    /**
     * Set by applyDefaultSort or setSorted; filtered and tag below are plain stored values.
     */
    private boolean sorted;

    private boolean filtered;

    private int tag;


    /**
     * Builds empty containers of its own; the field contents arrive afterwards through copy, while
     * the sheet is copied here under the same copyInfo.
     */
    protected CacheField(CacheField source, CopyInfo copyInfo) {
        super(source, copyInfo);
        boolValues = new FormulaValue[2];
        values = new FormulaValue.ValueList();
        dispatcher = new EventDispatcher();
        final CacheField original = source;
        lockedValues = new FormulaValue.ValueList() {

            @Override
            public boolean isLocked() {
                return true;
            }
        };
        beginNotice = new ChangeEvent(original) {

            @Override
            protected void dispatch(CacheListener listener) throws IllegalStateException {
                listener.onBeginChange();
            }
        };
        endNotice = new ChangeEvent(original) {

            @Override
            protected void dispatch(CacheListener listener) throws IllegalStateException {
                listener.onEndChange();
            }
        };
        sheet = (SheetData) Base64Util.copyObject((Copyable) source.sheet, copyInfo);
    }


    /**
     * A new field starts with flags P, B and Z set, no lookup maps, initial map capacities of 1024
     * and no pending group.
     */
    public CacheField(SheetData sheet) {
        boolValues = new FormulaValue[2];
        values = new FormulaValue.ValueList();
        dispatcher = new EventDispatcher();

        lockedValues = new FormulaValue.ValueList() {

            @Override
            public boolean isLocked() {
                return true;
            }
        };
        beginNotice = new ChangeEvent(this) {

            @Override
            protected void dispatch(CacheListener listener) throws IllegalStateException {
                listener.onBeginChange();
            }
        };
        endNotice = new ChangeEvent(this) {

            @Override
            protected void dispatch(CacheListener listener) throws IllegalStateException {
                listener.onEndChange();
            }
        };
        this.sheet = sheet;
        groupName = null;
        flagP = true;
        flagB = true;
        flagZ = true;
        blankValue = null;
        dateCache = null;
        numberCache = null;
        integerCache = null;
        refCache = null;
        dateCacheCapacity = 1024;
        numberCacheCapacity = 1024;
        refCacheCapacity = 1024;
        cacheGroup = null;
    }


    /**
     * name becomes the field's name as given, without a copy.
     */
    public CacheField(SheetData sheet, TextBuffer name) {
        this(sheet);
        this.groupName = name;
    }


    /**
     * Pairs with copy: the copy constructor makes the containers and copy fills them.
     */
    @Override
    public Copyable2 newInstance(CopyInfo copyInfo) {
        return new CacheField(this, copyInfo);
    }


    /**
     * Copies the source's contents into this field: values and listeners first, then name, flags,
     * bounds and counter, clones of both groups, the base-class part, the locked list and the
     * format writer. The lookup maps are not carried over.
     */
    @Override
    public void copy(Constraint other, CopyInfo copyInfo) {
        CacheField source = (CacheField) other;
        values.copy(source.values, copyInfo);
        dispatcher.copy(source.dispatcher, copyInfo);
        groupName = source.groupName != null ? new TextBuffer(source.groupName) : null;
        flagR = source.flagR;
        flagS = source.flagS;
        flagT = source.flagT;
        flagU = source.flagU;
        flagV = source.flagV;
        flagW = source.flagW;
        flagX = source.flagX;
        flagY = source.flagY;
        flagZ = source.flagZ;
        flagA = source.flagA;
        flagB = source.flagB;
        flagC = source.flagC;
        flagN = source.flagN;
        flagO = source.flagO;
        flagP = source.flagP;
        flagQ = source.flagQ;
        flagRR = source.flagRR;
        flagSS = source.flagSS;
        flagTT = source.flagTT;
        minValue = source.minValue;
        maxValue = source.maxValue;
        hasBounds = source.hasBounds;
        flagD = source.flagD;
        flagE = source.flagE;
        counter = source.counter;
        group = source.group != null ? (FillBase) source.group.clone(copyInfo) : null;
        cacheGroup = source.cacheGroup != null ? source.cacheGroup.clone(copyInfo) : null;
        super.copy(other, copyInfo);
        lockedValues.copyFrom(source.lockedValues, copyInfo);
        formatWriter = source.formatWriter != null ? (FormatWriter) source.formatWriter.copyFor(copyInfo) : null;
        // On a deep copy any lookup maps and slots this field holds are dropped, so no lookup
        // returns an entry made before the copy.
        if (copyInfo.isDeep())
            resetCaches();
    }


    /**
     * Returns 0 when equal and 1 otherwise, never a negative number, so it tests equality only. It
     * compares the name, flags R through E, counter, the value lists and the pending groups;
     * bounds, flags N through TT, the fill group, lockedValues and the format writer are not
     * compared.
     */
    @Override
    public int compare(Constraint const1, CopyInfo copyinfo) {
        CacheField field = (CacheField) const1;
        return (groupName == null && field.groupName == null || groupName != null && field.groupName != null && groupName.sameAs(field.groupName)) && flagR == field.flagR && flagS == field.flagS && flagT == field.flagT && flagU == field.flagU && flagV == field.flagV && flagW == field.flagW && flagX == field.flagX && flagY == field.flagY && flagZ == field.flagZ && flagA == field.flagA && flagB == field.flagB && flagC == field.flagC && flagD == field.flagD && flagE == field.flagE && counter == field.counter && values.equals(field.values, copyinfo) && (cacheGroup != null ? field.cacheGroup != null && cacheGroup.equals(field.cacheGroup) : field.cacheGroup == null) ? 0 : 1;
    }


    protected boolean isFlagR() {
        return flagR;
    }


    protected boolean isFlagT() {
        return flagT;
    }


    protected boolean isFlagU() {
        return flagU;
    }


    protected boolean isFlagV() {
        return flagV;
    }


    protected boolean isFlagW() {
        return flagW;
    }


    protected boolean isFlagX() {
        return flagX;
    }


    protected boolean isFlagY() {
        return flagY;
    }


    protected boolean isFlagZ() {
        return flagZ;
    }


    protected boolean isFlagA() {
        return flagA;
    }


    protected boolean isFlagB() {
        return flagB;
    }


    protected boolean isFlagC() {
        return flagC;
    }


    protected boolean isFlagD() {
        return flagD;
    }


    protected boolean isFlagE() {
        return flagE;
    }


    public int getCounter() {
        return counter;
    }


    /**
     * After refreshFlags, true when the field holds numbers (W), text, blank or other kinds (Y),
     * or dates (C).
     */
    protected boolean hasPendingWrite() {
        return flagW || flagY || flagC;
    }


    /**
     * True when the field holds numbers and no text, blank, other kind or date values.
     */
    protected boolean isSimple() {
        return isFlagW() && !isFlagY() && !isFlagC();
    }


    public boolean isDisposed() {
        return disposed;
    }


    boolean isCached() {
        return cached;
    }


    protected void setFlagR(boolean value) {
        flagR = value;
    }


    protected void setFlagS(boolean value) {
        this.flagS = value;
    }


    protected void setFlagT(boolean value) {
        flagT = value;
    }


    protected void setFlagU(boolean value) {
        this.flagU = value;
    }


    protected void setFlagV(boolean value) {
        flagV = value;
    }


    protected void setFlagW(boolean value) {
        this.flagW = value;
    }


    protected void setFlagX(boolean value) {
        this.flagX = value;
    }


    protected void setFlagY(boolean value) {
        flagY = value;
    }


    protected void setFlagZ(boolean value) {
        flagZ = value;
    }


    protected void setFlagA(boolean value) {
        flagA = value;
    }


    protected void setFlagB(boolean value) {
        flagB = value;
    }


    protected void setFlagC(boolean value) {
        flagC = value;
    }


    protected void setFlagD(boolean value) {
        flagD = value;
    }


    protected void setFlagE(boolean value) {
        flagE = value;
    }


    protected void incrementCounter() {
        counter++;
    }


    public boolean isPending() {
        return pendingFlag;
    }


    public void setPending(boolean value) {
        this.pendingFlag = value;
    }


    void setCached(boolean value) {
        cached = value;
    }


    public final SheetData getSheet() {
        return sheet;
    }


    public FormatWriter getFormatWriter() {
        return formatWriter;
    }


    public void setFormatWriter(FormatWriter writer) {
        formatWriter = writer;
    }


    /**
     * True when the field's index falls below the sheet's source field count, so the field is one
     * of the source fields rather than one placed after them.
     */
    protected boolean isBelowLegacyLimit() {
        return getLegacyNewIndex() < sheet.getSourceFieldCount();
    }


    /**
     * The sheet's comparator, used for the reference maps and name checks.
     */
    protected final TextComparator getBindings() {
        return getSheet().getComparator();
    }


    protected void setLimit(int i) {
        values.setSize(i, false);
    }


    public void setGroupName(TextBuffer name) {
        groupName = name;
    }


    /**
     * Ignored unless the group is an AbstractAxis; the setters below likewise do nothing unless
     * the group has the type they need.
     */
    protected void setAxisMinimum(double value) {
        if (group instanceof AbstractAxis)
            ((AbstractAxis) group).setMinimum(value);
    }


    /**
     * Passes the date parts to the SeriesFill group as its start; setSeriesStatus passes them as
     * its end.
     */
    protected void setSeriesValues(int year, int month, int day, int hour, int minute, int second) {
        if (group instanceof SeriesFill)
            ((SeriesFill) group).setStart(year, month, day, hour, minute, second);
    }


    protected void setAxisMaximum(double value) {
        if (group instanceof AbstractAxis)
            ((AbstractAxis) group).setMaximum(value);
    }


    protected void setSeriesStatus(int year, int month, int day, int hour, int minute, int second) {
        if (group instanceof SeriesFill)
            ((SeriesFill) group).setEnd(year, month, day, hour, minute, second);
    }


    /**
     * The field this group is built over, read from the group's end cell; null when there is no
     * group.
     */
    protected CacheField getParentField() {
        return hasGroup() ? group.getEndCell() : null;
    }


    protected void setAxisMajor(double value) {
        if (group instanceof AbstractAxis)
            ((AbstractAxis) group).setMajor(value);
    }


    protected final void clearValues() {
        values.reset();
    }


    public final FillBase getGroup() {
        return group;
    }


    protected final void setGroup(FillBase fillGroup) {
        group = fillGroup;
    }


    public final boolean hasGroup() {
        return group != null;
    }


    /**
     * Chooses the group type from the flags. With V set: B and C give a DateGroup, B alone a
     * SeriesFill over baseField, W without B a ValueAxis, anything else no group. Without V, a
     * field that has U set, or is not calculated and sits at or past the source field count, gets
     * a SimpleGroup when hasPendingWrite is true and a PairedTable otherwise; any other field gets
     * no group.
     */
    protected void createGroup(int index, CacheField baseField, int level) {
        if (isFlagV()) {
            if (isFlagB()) {
                if (isFlagC())
                    group = new DateGroup(this, level, sheet.getRecordCount());
                else
                    group = new SeriesFill(this, baseField, level, sheet.getRecordCount());
            } else if (isFlagW())
                group = new ValueAxis(this, level, sheet.getRecordCount());
        } else if (isFlagU() || !isFlagE() && getLegacyNewIndex() >= getSheet().getSourceFieldCount())
            if (hasPendingWrite()) {
                group = new SimpleGroup(this);
            } else {
                // A PairedTable over baseField also sets U when index is above 0, and sets R.
                group = new PairedTable(this, baseField);
                setFlagU(index > 0);
                setFlagR(true);
            }
        // initialize runs only for a group made here, with the same index.
        if (hasGroup())
            group.initialize(index);
    }


    /**
     * With a pending group and a locked blank, the blank joins the group. Otherwise the group is
     * resolved first so the blank lands in the list after the pending numbers, and the single
     * blank value is reused on every call.
     */
    public void ensureBlank(boolean lock) {
        if (cacheGroup != null && lock && !resolving) {
            cacheGroup.addBlank();
        } else {
            if (cacheGroup != null && !resolving)
                resolveGroup(true, false);
            FormulaValue blank = blankValue;
            if (blank == null) {
                blank = new ErrorValue();
                values.add(blank);
                blankValue = blank;
            }
            // The blank is marked used even when it already existed, so compactValues keeps it in
            // place.
            blank.setUsedIndexFlag();
            if (lock) {
                lockValue(blank);
            }
        }
    }


    /**
     * Only the first locked number of an empty field, outside a resolve, starts a NumberGroup,
     * which takes pendingIndex as its start. Example: locked 3.0 then 4.0 on an empty field both
     * go to the group; a later unlocked 3.0 resolves the group into the list before its own
     * lookup.
     */
    public void addNumber(double d, boolean lock) {
        if (cacheGroup == null && values.size() == 0 && lock && !resolving) {
            cacheGroup = new NumberGroup();
            cacheGroup.setStartIndex(pendingIndex);
            pendingIndex = 0;
        }
        // The group takes further locked numbers only while it is a NumberGroup and no resolve is
        // running; every other case goes through the list and numberCache.
        if (cacheGroup != null && lock && !resolving && cacheGroup instanceof NumberGroup) {
            ((NumberGroup) cacheGroup).addNumber(d);
        } else {
            if (cacheGroup != null && !resolving)
                resolveGroup(true, false);
            // Created on first use with the capacity remembered by resetCaches.
            if (numberCache == null)
                numberCache = new Hashtable(numberCacheCapacity);
            // Keys follow Double.equals: NaN finds an earlier NaN, and 0.0 and -0.0 become two
            // separate values.
            Double key = new Double(d);
            Object obj = numberCache.get(key);
            if (obj == null) {
                obj = new NumberValue(d);
                values.add(obj);
                numberCache.put(key, obj);
            }
            // Locking appends to lockedValues on every call, so a value locked twice appears twice
            // there.
            if (lock)
                lockValue((FormulaValue) obj);
            ((FormulaValue) obj).setUsedIndexFlag();
        }
    }


    /**
     * Dates never wait in the pending group; it is resolved first so the date follows the pending
     * numbers in the list.
     */
    public void addDate(int year, int month, int day, int hour, int minute, int second, boolean lock) {
        if (cacheGroup != null && !resolving)
            resolveGroup(true, false);
        if (dateCache == null)
            dateCache = new Hashtable(dateCacheCapacity);
        // The key depends only on the six date parts, so two adds of the same instant share one
        // DateValue; dateValue passes Calendar's zero-based month plus one.
        Object key = DateValue.toKey(year, month, day, hour, minute, second);
        Object obj = dateCache.get(key);
        if (obj == null) {
            obj = new DateValue(year, month, day, hour, minute, second);
            values.add(obj);
            dateCache.put(key, obj);
        }
        if (lock)
            lockValue((FormulaValue) obj);
        ((FormulaValue) obj).setUsedIndexFlag();
    }


    /**
     * Works on the fill group, which must exist. A negative index appends a new reference; with
     * flag set the item at index is kept when it is already a reference with the same text and
     * replaced otherwise; with flag clear a new reference is inserted at index.
     */
    protected FormulaValue referenceAt(TextBuffer name, int index, boolean flag) {
        if (index < 0) {
            ReferenceValue ref = new ReferenceValue(name);
            group.addItem(ref);
            ref.setUsedIndexFlag();
            return ref;
        }
        if (flag) {
            FormulaValue obj = group.valueAt(index);
            if (!(obj instanceof ReferenceValue) || obj.evaluate(getSheet().getCacheOwner()).compareWith(getSheet().getCacheOwner(), name, true) != 0) {
                obj = new ReferenceValue(name);
                group.setItem(obj, index);
            }
            // The used mark goes on whatever now sits at index, the kept item or its replacement.
            group.valueAt(index).setUsedIndexFlag();
            return obj;
        } else {
            ReferenceValue ref = new ReferenceValue(name);
            group.insertItem(ref, index);
            ref.setUsedIndexFlag();
            return ref;
        }
    }


    /**
     * With flag clear an equal item already in the axis group is reused, which needs the group to
     * be an AbstractAxis; with flag set a new reference is appended even when one with the same
     * name exists.
     */
    protected FormulaValue addReference(TextBuffer name, boolean flag) {
        ReferenceValue ref = new ReferenceValue(name);
        if (!flag) {
            FormulaValue existing = ((AbstractAxis) group).findItem(ref);
            if (existing != null) {
                existing.setUsedIndexFlag();
                return existing;
            }
        }
        group.addItem(ref);
        ref.setUsedIndexFlag();
        return ref;
    }


    /**
     * Text items deduplicate through refCache under the sheet's comparator; the pending group is
     * resolved first, as for every add that is not a locked number.
     */
    public void addCachedReference(TextBuffer name, boolean lock) {
        if (cacheGroup != null && !resolving)
            resolveGroup(true, false);
        if (refCache == null)
            refCache = new ReferenceValue.RefMap(getBindings(), refCacheCapacity);
        Object obj = refCache.get(name);
        if (obj == null) {
            obj = new ReferenceValue(name);
            values.add(obj);
            refCache.put(name, obj);
        }
        if (lock)
            lockValue((FormulaValue) obj);
        ((FormulaValue) obj).setUsedIndexFlag();
    }


    /**
     * An ArrayValue is made once per key and reused by later adds with the same key; the pending
     * group is resolved first.
     */
    public void addInteger(int value, boolean error, boolean lock) {
        if (cacheGroup != null && !resolving)
            resolveGroup(true, false);
        if (integerCache == null)
            integerCache = new Hashtable();
        // When error is true, the key is the code for the value truncated to a short, while the
        // ArrayValue keeps the full value. Lookups must use the same conversion.
        Integer integer = new Integer(error ? com.selnotia.util.MatrixCell.errorFromBiff((short) value) : value);
        Object obj = integerCache.get(integer);
        if (obj == null) {
            obj = new ArrayValue(value, error);
            values.add(obj);
            integerCache.put(integer, obj);
        }
        if (lock)
            lockValue((FormulaValue) obj);
        ((FormulaValue) obj).setUsedIndexFlag();
    }


    /**
     * Index 0 holds true and 1 false, the same layout findValue and rebuildCaches use.
     */
    public void addBoolean(boolean isTrue, boolean lock) {
        if (cacheGroup != null && !resolving)
            resolveGroup(true, false);
        int i = isTrue ? 0 : 1;
        FormulaValue value = boolValues[i];
        if (value == null) {
            value = new BoolValue(isTrue);
            values.add(value);
            boolValues[i] = value;
        }
        if (lock)
            lockValue(value);
        value.setUsedIndexFlag();
    }


    /**
     * Builds a new item collection named name from the first count items of list, flattening any
     * nested collection one level into its items. It is always appended as a new value and put in
     * refCache under its name, replacing any entry with that name.
     */
    protected FormulaValue addCombined(TextBuffer name, FormulaValue.ValueList list, int count) {
        if (cacheGroup != null && !resolving)
            resolveGroup(true, false);
        // A null name becomes a unique name built from a prefix read from the owner's resource
        // names.
        if (name == null)
            name = uniqueName(PivotResourceNames.getInstance(getSheet().getCacheOwner()).getString(0x4000002B));
        if (refCache == null)
            refCache = new ReferenceValue.RefMap(getBindings(), refCacheCapacity);
        ItemCollection combined = new ItemCollection(name);
        for (int i = 0; i < count; i++) {
            FormulaValue item = list.itemAt(i);
            if (item instanceof ItemCollection) {
                ItemCollection nested = (ItemCollection) item;
                int size = nested.count();
                for (int j = 0; j < size; j++) {
                    combined.addItem(nested.getItem(j));
                }
            } else {
                combined.addItem(list.itemAt(i));
            }
        }
        FormulaValue obj = combined;
        values.add(obj);
        refCache.put(name, obj);
        obj.setUsedIndexFlag();
        return obj;
    }


    /**
     * Appends a new reference marked with setMarked(true) without entering it in refCache, so
     * lookups through that map do not find it; marked values make hasFlaggedValues true, which
     * stops markUnusedFlags and makes tryEnterMode refuse.
     */
    private FormulaValue createDetachedReference(TextBuffer name) {
        if (refCache == null)
            refCache = new ReferenceValue.RefMap(getBindings(), refCacheCapacity);
        ReferenceValue ref = new ReferenceValue(name);
        ref.setMarked(true);
        values.add(ref);
        ref.setUsedIndexFlag();
        return ref;
    }


    /**
     * Adds a clone of value and registers the clone in the map or slot for its kind, keyed by the
     * original's getValue; a value of any other kind is appended but not registered.
     */
    protected FormulaValue copyValue(FormulaValue value) {
        if (cacheGroup != null && !resolving)
            resolveGroup(true, false);
        // The key is read before cloning, from the value passed in.
        Object key = value.getValue();
        value = (FormulaValue) value.clone(new com.selnotia.biff.CopyContext());
        values.add(value);
        if (value instanceof NumberValue) {
            if (numberCache == null)
                numberCache = new Hashtable(numberCacheCapacity);
            numberCache.put(key, value);
        } else if (value instanceof ReferenceValue) {
            if (refCache == null)
                refCache = new ReferenceValue.RefMap(getBindings(), refCacheCapacity);
            refCache.put(key, value);
        } else if (value instanceof DateValue) {
            if (dateCache == null)
                dateCache = new Hashtable(dateCacheCapacity);
            dateCache.put(key, value);
        } else if (value instanceof ErrorValue) {
            blankValue = value;
        } else if (value instanceof BoolValue) {
            BoolValue bool = (BoolValue) value;
            int i = bool.getBoolean() ? 0 : 1;
            boolValues[i] = bool;
        } else if (value instanceof ArrayValue) {
            if (integerCache == null)
                integerCache = new Hashtable();
            integerCache.put(key, value);
        }
        return value;
    }


    /**
     * Derives the summary flags from the values. Example without a pending group, values 1.5 and
     * the reference a: the number sets RR, W and N and clears B, Z and X (1.5 is not whole); the
     * reference sets Y, Q, P and N; then O is true (text with numbers), SS is false because X is
     * clear, and W stays set.
     */
    public void refreshFlags() {
        setFlagW(false);
        setFlagY(false);
        setFlagC(false);
        setFlagZ(true);
        setFlagB(true);
        setFlagX(true);
        setFlagN(false);
        setFlagO(false);
        setFlagP(false);
        setFlagQ(false);
        setFlagRR(false);
        setFlagSS(false);
        setFlagTT(false);
        if (cacheGroup == null) {
            int otherTypes = 0;
            int count = getValueCount();
            // An empty field counts as holding blanks (TT) and as semi-mixed (P).
            if (count == 0) {
                setFlagTT(true);
                setFlagP(true);
            }
            for (int i = 0; i < count; i++) {
                FormulaValue value = values.itemAt(i);
                if (value instanceof ReferenceValue) {
                    setFlagB(false);
                    setFlagY(true);
                    setFlagQ(true);
                    setFlagP(true);
                    setFlagN(true);
                } else if (value instanceof NumberValue) {
                    setFlagRR(true);
                    setFlagB(false);
                    setFlagZ(false);
                    setFlagW(true);
                    setFlagN(true);
                    double number = value.getDouble();
                    if (number != Math.rint(number))
                        setFlagX(false);
                } else if (value instanceof DateValue) {
                    setFlagC(true);
                    setFlagZ(false);
                } else if (value instanceof ErrorValue) {
                    setFlagTT(true);
                    setFlagN(true);
                    setFlagB(false);
                    setFlagY(true);
                    setFlagP(true);
                } else {
                    otherTypes = 1;
                    setFlagB(false);
                    setFlagY(true);
                    setFlagQ(true);
                    setFlagP(true);
                    setFlagN(true);
                }
            }
            // Mixed means two kind groups together: text or other kinds with numbers or dates, or
            // numbers with dates.
            setFlagO(isFlagQ() && (isFlagRR() || isFlagC()) || otherTypes != 0 && (isFlagRR() || isFlagC()) || isFlagRR() && isFlagC());
            // Integer (SS) needs numbers, all of them whole, and no dates.
            setFlagSS(isFlagRR() && isFlagX() && !isFlagC());
            // An empty field whose SeriesFill group has no end cell copies B into C; nothing has
            // cleared B, so C becomes true.
            if (count == 0 && group instanceof SeriesFill && group.getEndCell() == null)
                setFlagC(isFlagB());
            // X only means all numbers are whole when numbers are present.
            if (!isFlagW())
                setFlagX(false);
            // Dates take precedence: a field with numbers and dates reports dates only, with W, RR
            // and SS cleared.
            if (isFlagC()) {
                setFlagW(false);
                setFlagRR(false);
                setFlagSS(false);
            }
        } else {
            // The pending group applies its own flags first; it holds numbers, so the number flags
            // are set without scanning.
            cacheGroup.applyTo(this);
            setFlagRR(true);
            setFlagSS(true);
            setFlagB(false);
            setFlagZ(false);
            setFlagW(true);
            setFlagN(true);
            int count = cacheGroup.size();
            // The scan stops at the first fractional number, clearing X and SS, and flushGroup
            // runs for each number examined. Example: pending 2.0 then 2.5 leave X and SS false
            // and end the loop at 2.5.
            for (int i = 0; i < count; i++) {
                FormulaValue value = cacheGroup.valueAt(i);
                if (value instanceof NumberValue) {
                    double number = value.getDouble();
                    flushGroup();
                    if (number != Math.rint(number)) {
                        setFlagX(false);
                        setFlagSS(false);
                        return;
                    }
                } else if (value instanceof ErrorValue) {
                    setFlagTT(true);
                    setFlagN(true);
                    setFlagY(true);
                    setFlagP(true);
                }
            }

        }
    }


    /**
     * Only for axis fields (V): lowers the axis start for each value below it unless the start is
     * fixed, and raises the end likewise. Example: start 10 and end 20 with values 4 and 25 lead
     * to setMinimum(4) and setMaximum(25).
     */
    private void applyMinMax() {
        if (isFlagV()) {
            AbstractAxis axis = (AbstractAxis) getGroup();
            int count = getValueCount();
            for (int i = 0; i < count; i++) {
                double number = values.itemAt(i).getDouble();
                if (axis.isStartFixed() == false && number < axis.getStartValue())
                    axis.setMinimum(number);
                if (axis.isEndFixed() == false && number > axis.getEndValue())
                    axis.setMaximum(number);
            }

        }
    }


    /**
     * Drops the pending group without resolving it, so its numbers never reach the value list, and
     * empties the locked list.
     */
    public final void clearCacheGroup() {
        lockedValues.clear();
        cacheGroup = null;
    }


    /**
     * Empties both lists and drops the lookup maps; bounds, flags and groups stay.
     */
    public void resetAll() {
        lockedValues.clear();
        values.clear();
        resetCaches();
    }


    /**
     * Locks the value at list index i by appending it to lockedValues.
     */
    protected void lockValueAt(int i) {
        lockedValues.add(values.get(i));
    }


    public void lockValue(FormulaValue value) {
        lockedValues.add(value);
    }


    /**
     * Resolves any pending group fully first, so an index into the full list is valid; a negative
     * index gives null.
     */
    public FormulaValue getLoadedValue(int i) {
        if (cacheGroup != null)
            resolveGroup(true, false);
        return i < 0 ? null : (FormulaValue) values.get(i);
    }


    /**
     * i is checked against the sheet's record count rather than the list size; a negative i or one
     * at or past the record count gives null, and with a pending group the group answers.
     */
    public FormulaValue getFixedValue(int i) {
        if (i >= 0 && i < sheet.getRecordCount())
            if (cacheGroup == null)
                return (FormulaValue) lockedValues.get(i);
            else
                return cacheGroup.valueAt(i);
        else
            return null;
    }


    public ListenerList getListeners() {
        return dispatcher;
    }


    /**
     * Runs a partial resolve (all false) that resets the caches whenever a group is pending; if
     * the group survives, its size is the count, otherwise the list size.
     */
    public int getValueCount() {
        if (resolveGroup(false, true))
            return values.size();
        else
            return cacheGroup.size();
    }


    /**
     * A fill group's values take precedence over the value list; the pending group is resolved
     * first.
     */
    public FormulaValue getResolvedValue(int i) {
        resolveGroup(true, false);
        if (hasGroup())
            return group.valueAt(i);
        else
            return i < 0 ? null : (FormulaValue) values.get(i);
    }


    /**
     * Reads without resolving: pending group first, then the fill group's lookup, then the locked
     * list.
     */
    public FormulaValue getPendingValue(int i) {
        if (cacheGroup != null)
            return cacheGroup.valueAt(i);
        if (hasGroup())
            return group.lookupValue(i);
        else
            return i < 0 ? null : (FormulaValue) lockedValues.get(i);
    }


    /**
     * Counts the fill group's values when there is one, else the list, without resolving.
     */
    public int getStoredCount() {
        if (hasGroup())
            return group.countValues();
        else
            return values.size();
    }


    /**
     * Like getResolvedValue but reads the list through itemAt.
     */
    public FormulaValue getWritableValue(int i) {
        resolveGroup(true, false);
        if (hasGroup())
            return group.valueAt(i);
        else
            return i < 0 ? null : values.itemAt(i);
    }


    /**
     * Same sources as getPendingValue but with the fill group checked before the pending group.
     */
    public FormulaValue getGroupValue(int i) {
        if (hasGroup())
            return group.lookupValue(i);
        if (cacheGroup != null)
            return cacheGroup.valueAt(i);
        else
            return i < 0 ? null : lockedValues.itemAt(i);
    }


    /**
     * Resolves fully, dropping the caches, before counting.
     */
    public int getCountAfterResolve() {
        resolveGroup(true, true);
        if (hasGroup())
            return group.valueCount();
        else
            return values.size();
    }


    public com.selnotia.util.TextBuffer getGroupName() {
        return groupName;
    }


    /**
     * compact removes the slots set to null, and the fill group then rolls back.
     */
    protected void clearStorage() {
        values.compact();
        if (hasGroup())
            group.rollback();
    }


    /**
     * Drops every lookup map and slot, remembering each dropped map's size as its next capacity.
     * Example: a numberCache of 3000 entries makes the next one start at 3000, while a map never
     * created keeps its old capacity. Afterwards findValue scans the list whenever it has values.
     */
    protected void resetCaches() {
        blankValue = null;
        boolValues[0] = null;
        boolValues[1] = null;
        integerCache = null;
        if (dateCache != null) {
            dateCacheCapacity = dateCache.size();
            dateCache = null;
        }
        if (numberCache != null) {
            numberCacheCapacity = numberCache.size();
            numberCache = null;
        }
        if (refCache != null) {
            refCacheCapacity = refCache.size();
            refCache = null;
        }
    }


    /**
     * Refills the maps and slots from the list, walking from the end so that when two values share
     * a key, the one nearer the front is put last and wins. Maps already present are kept and
     * added to.
     */
    private void rebuildCaches() {
        int i = values.size();
        while (--i >= 0) {
            FormulaValue value = values.itemAt(i);
            Object key = value.getValue();
            if (value instanceof NumberValue) {
                if (numberCache == null)
                    numberCache = new Hashtable(numberCacheCapacity);
                numberCache.put(key, value);
            } else if (value instanceof ReferenceValue) {
                if (refCache == null)
                    refCache = new ReferenceValue.RefMap(getBindings(), refCacheCapacity);
                refCache.put(key, value);
            } else if (value instanceof DateValue) {
                if (dateCache == null)
                    dateCache = new Hashtable(dateCacheCapacity);
                dateCache.put(key, value);
            } else if (value instanceof ErrorValue) {
                blankValue = value;
            } else if (value instanceof BoolValue) {
                BoolValue bool = (BoolValue) value;
                int j = bool.getBoolean() ? 0 : 1;
                boolValues[j] = bool;
            } else if (value instanceof ArrayValue) {
                if (integerCache == null)
                    integerCache = new Hashtable();
                integerCache.put(key, value);
            }
        }
    }


    /**
     * Without a pending group, unused values leave their slots; with 32500 values or fewer they
     * are appended again at the end, flagged and marked used, so they move behind the used values.
     * Example: a used, b unused, c used becomes a, null, c, b and after compact a, c, b with b
     * flagged. Above 32500 values the unused ones are dropped.
     */
    public void compactValues() {
        if (cacheGroup == null) {
            int count = values.size();
            boolean moveToEnd = count <= 32500;
            for (int j = 0; j < count; j++) {
                FormulaValue value = values.itemAt(j);
                if (value.isUnusedIndexFlag()) {
                    values.set(j, null);
                    if (moveToEnd) {
                        values.add(value);
                        value.setFlag(true);
                        value.setUsedIndexFlag();
                    }
                } else {
                    // Used values lose the set-aside flag, so only the values moved in this pass
                    // carry it.
                    value.setFlag(false);
                }
            }
            // the slots cleared above go (the values set aside are marked used, so they stay)
            values.compact();
        }
        // Renumbering and the flag refresh run even with a pending group.
        clearAndRecount();
    }


    /**
     * Renumbers the list from 0 and rederives the flags from it.
     */
    public void clearAndRecount() {
        values.reindex(0);
        refreshFlags();
    }


    /**
     * Undoes the set-aside of compactValues: flagged values become unused and all others used,
     * then the list is renumbered and compacted. Nothing happens while the list holds marked
     * values.
     */
    public void markUnusedFlags() {
        if (hasFlaggedValues())
            return;
        int i = values.size();
        while (--i >= 0) {
            FormulaValue value = values.itemAt(i);
            if (value.getFlag()) {
                value.setUnusedIndexFlag();
            } else {
                value.setUsedIndexFlag();
            }
        }
        clearAndRecount();
        clearStorage();
    }


    public void suspendGroup() throws PropertyKeys {
        if (hasGroup())
            group.checkFill(false);
    }


    public void resumeGroup() throws PropertyKeys {
        if (hasGroup())
            group.applyFill(false);
    }


    public void refreshGroup() {
        if (hasGroup())
            group.refresh();
    }


    protected void onGroupReset() {
        if (hasGroup())
            group.onReset();
    }


    /**
     * Ends loading: flags first, then bounds, axis widening, dropping the maps and the group's
     * finish step.
     */
    public void finishLoad() {
        refreshFlags();
        // the bounds of the field's numbers, as its cache's definition keeps them
        boolean first = !hasBounds;
        // Without earlier bounds the first number or date sets both; with bounds they are only
        // widened. Example: no bounds and values 5, x, 2, 9 give min 2 and max 9, the text being
        // skipped.
        for (int i = 0; i < values.size(); i++) {
            FormulaValue value = values.itemAt(i);
            if (value == null || !(value.isNumber() || value.isDate()))
                continue;
            double d = value.getDouble();
            if (first || d < minValue)
                setMinValue(d);
            if (first || d > maxValue)
                setMaxValue(d);
            first = false;
        }
        applyMinMax();
        // The maps go once loading ends, so later lookups scan the list.
        resetCaches();
        if (hasGroup())
            group.onFinish();
    }


    /**
     * Tries candidate names for i = 1, 2, 3 and so on, each formatted from prefix and i, and
     * returns the first that no reference or item collection in the list already has; one buffer
     * is reused for every candidate.
     */
    protected com.selnotia.util.TextBuffer uniqueName(String prefix) {
        com.selnotia.util.TextBuffer name = new com.selnotia.util.TextBuffer();
        for (int i = 1; ; i++) {
            name.setText(PivotResourceNames.format(prefix, Integer.toString(i)));
            int j = 0;
            do {
                if (j >= values.size())
                    break;
                FormulaValue value = values.itemAt(j);
                if (value instanceof ReferenceValue || value instanceof ItemCollection) {
                    com.selnotia.util.TextBuffer existing = value.evaluate(getSheet().getCacheOwner());
                    // A match ends the inner scan early, leaving j below the size, which moves on
                    // to the next i.
                    if (getBindings().compare(name.chars, name.count, existing.chars, existing.count, true) == 0)
                        break;
                }
                j++;
            } while (true);
            if (j >= values.size())
                return name;
        }
    }


    /**
     * Refuses the change when any field of the sheet has an axis group, or when this field itself
     * has a PairedTable group; only then are listeners told.
     */
    protected void fireBeginNotice() throws PropertyKeys {
        for (int i = sheet.getFieldCount(); i-- > 0; ) {
            CacheField field = sheet.getField(i);
            FillBase fieldGroup = field.getGroup();
            if (fieldGroup != null && (fieldGroup instanceof AbstractAxis || field == this && (fieldGroup instanceof PairedTable)))
                throw new PropertyKeys(PropertyKeys.FIELD_GROUPED);
        }

        try {
            // A listener's IllegalStateException passes through unchanged; any other throwable is
            // wrapped in UndeclaredThrowableException.
            dispatcher.fire(beginNotice);
        } catch (IllegalStateException e) {
            throw e;
        } catch (Throwable e) {
            throw new UndeclaredThrowableException(e);
        }
    }


    /**
     * Adds a calculated item: a new item of the field, named name, whose totals are worked out by
     * the formula from the totals of the field's other items. A null or empty name gets a
     * generated unique name; a name that an item already has is refused.
     */
    public FormulaValue addFormula(com.selnotia.util.TextBuffer name, com.selnotia.core.ArrayFormula formulaText) {
        // The grouping check and begin notice come first, so a refused change leaves the field as
        // it was.
        fireBeginNotice();
        // Pending numbers are resolved first so the name check and uniqueName see every value.
        resolveGroup(true, true);
        if (name == null || name.length() == 0) {
            name = uniqueName(PivotResourceNames.getInstance(getOwner()).getString(0x40000001));
        } else if (findValue(name) != null) {
            throw new ErrorCodes(ErrorCodes.NAME_EXISTS);
        }
        com.selnotia.pivot.FormulaContext context = new com.selnotia.pivot.FormulaContext(getSheet(), true);
        com.selnotia.pivot.FormulaCells.Formula formula = com.selnotia.pivot.FormulaCells.parse(formulaText, getSheet(), context);
        // The item is a marked reference kept out of refCache; calculatedItems links it to its
        // formula.
        FormulaValue ref = createDetachedReference(name);
        if (calculatedItems == null)
            calculatedItems = new java.util.IdentityHashMap<FormulaValue, com.selnotia.pivot.FormulaCells.Formula>();
        // Identity keys: only this exact value object counts as a calculated item, not another
        // value equal to it.
        calculatedItems.put(ref, formula);
        // The sheet records the item together with its formula text.
        getSheet().addCalculatedRow(this, ref, formulaText.toString());
        // Flags are recomputed once the item is in place, and the caches are dropped last so later
        // lookups see it.
        refreshFlags();
        resetCaches();
        return ref;
    }

    /**
     * A calculated item read from a file: the item of the field and its formula.
     */
    public void putCalculatedItem(FormulaValue item, com.selnotia.pivot.FormulaCells.Formula formula) {
        // Replaces any formula already stored for the same item object.
        if (calculatedItems == null)
            calculatedItems = new java.util.IdentityHashMap<FormulaValue, com.selnotia.pivot.FormulaCells.Formula>();
        calculatedItems.put(item, formula);
    }

    /**
     * Whether the value is an item added by a formula.
     */
    public boolean isCalculatedItem(FormulaValue value) {
        return calculatedItems != null && calculatedItems.containsKey(value);
    }

    /**
     * The total of a calculated item: its formula over the totals the given values give the
     * items it names. NaN for an item without a formula.
     */
    public double evaluateItem(FormulaValue item, final ItemValues values) {
        com.selnotia.pivot.FormulaCells.Formula formula = calculatedItems != null ? calculatedItems.get(item) : null;
        // An item with no formula, including any item while no calculated item exists, gives NaN.
        if (formula == null)
            return Double.NaN;
        return formula.evaluate(new com.selnotia.pivot.FormulaCells.Values() {
            public double valueOf(com.selnotia.pivot.FormulaPart part) {
                // A formula part that names no item counts as 0.
                return part.getItem() != null ? values.valueOf(part.getItem()) : 0;
            }
        });
    }

    /**
     * The totals a calculated item's formula reads, by item.
     */
    public interface ItemValues {
        double valueOf(FormulaValue item);
    }

    /**
     * Created on first use by addFormula or putCalculatedItem.
     */
    private java.util.IdentityHashMap<FormulaValue, com.selnotia.pivot.FormulaCells.Formula> calculatedItems;


    protected FormulaValue findValue(Object obj) {
        // The list is scanned only when it has values and every map and slot is empty, as after
        // resetCaches or finishLoad; otherwise only the map or slot for the key's kind is asked,
        // and a missing map means not found.
        boolean scanList = values.size() > 0 && numberCache == null && refCache == null && dateCache == null && boolValues[0] == null && boolValues[1] == null && integerCache == null && blankValue == null;
        int count = values.size();
        FormulaValue result = null;
        // The key's type picks the kind: Double numbers, TextBuffer references, Long date keys,
        // null the blank, Boolean booleans, Integer integers and error codes. Any other key finds
        // nothing.
        if (obj instanceof Double) {
            if (scanList) {
                // The scan compares with ==, which treats 0.0 and -0.0 as equal, while
                // numberCache, keyed by Double, does not: findValue(-0.0) finds a stored 0.0 by
                // scan but not through the map.
                double number = (Double) obj;
                for (int j = 0; j < count; j++) {
                    FormulaValue value = values.itemAt(j);
                    if (value instanceof NumberValue && value.getDouble() == number)
                        return value;
                }
            } else if (numberCache != null) {
                result = (FormulaValue) numberCache.get(obj);
            }
        } else if (obj instanceof com.selnotia.util.TextBuffer) {
            if (scanList) {
                for (int j = 0; j < count; j++) {
                    FormulaValue value = values.itemAt(j);
                    if (value instanceof ReferenceValue && value.evaluate(sheet.getCacheOwner()).equalsText((com.selnotia.util.TextBuffer) obj))
                        return value;
                }
            } else if (refCache != null)
                result = (FormulaValue) refCache.get(obj);
        } else if (obj instanceof Long) {
            if (scanList) {
                long l = (Long) obj;
                for (int j = 0; j < count; j++) {
                    FormulaValue value = values.itemAt(j);
                    // A Long key is matched against DateValue.getKey.
                    if (value instanceof DateValue && ((DateValue) value).getKey() == l)
                        return value;
                }
            } else if (dateCache != null)
                result = (FormulaValue) dateCache.get(obj);
        } else if (obj == null) {
            if (scanList) {
                for (int j = 0; j < count; j++)
                    if (values.itemAt(j) instanceof ErrorValue)
                        return values.itemAt(j);
            } else {
                return blankValue != null ? blankValue : null;
            }
        } else if (obj instanceof Boolean) {
            if (scanList) {
                for (int j = 0; j < count; j++) {
                    FormulaValue value = values.itemAt(j);
                    if (value instanceof BoolValue && ((BoolValue) value).getBoolean() == ((Boolean) obj).booleanValue())
                        return values.itemAt(j);
                }
            } else {
                result = boolValues[((Boolean) obj).booleanValue() ? 0 : 1];
            }
        } else if (obj instanceof Integer) {
            if (scanList) {
                for (int j = 0; j < count; j++) {
                    FormulaValue value = values.itemAt(j);
                    if (value instanceof ArrayValue && ((ArrayValue) value).intValue() == ((Integer) obj).intValue())
                        return values.itemAt(j);
                }
            } else if (integerCache != null) {
                result = (FormulaValue) integerCache.get(obj);
            }
        }
        return result;
    }


    int indexOf(com.selnotia.util.TextBuffer name) {
        return values.indexOf(name, getOwner());
    }

    /** The text value (item) with the given name, or null. */
    public FormulaValue valueNamed(String name) {
        int i = indexOf(new com.selnotia.util.TextBuffer(name));
        return i < 0 ? null : values.itemAt(i);
    }


    /**
     * With every map and slot empty it compares values directly; otherwise it turns target into
     * its key with getValue, the same key copyValue and rebuildCaches store under.
     */
    public FormulaValue findEqualValue(FormulaValue target) {
        if (values.size() == 0)
            return null;
        if (numberCache == null && refCache == null && dateCache == null && boolValues[0] == null && boolValues[1] == null && integerCache == null && blankValue == null) {
            int count = values.size();
            for (int j = 0; j < count; j++)
                if (values.itemAt(j).compareValues(getSheet().getCacheOwner(), target, false, true) == 0)
                    return values.itemAt(j);

            return null;
        } else {
            return findValue(target.getValue());
        }
    }


    public void setIndexHint(int i) {
        // Before any value, and outside a resolve, the hint is kept for the next NumberGroup;
        // otherwise it sizes the locked list. Example: a hint of 500 on an empty field makes the
        // first locked number start a group at 500.
        if (values.size() > 0 || resolving) {
            lockedValues.setSize(i, false);
        } else {
            pendingIndex = i;
        }
    }


    /**
     * Returns true when no pending group remains. The group is dropped only when its resolve
     * reports completion, and min/max are applied then. When alwaysReset is true the caches are reset
     * even if the group stays pending.
     */
    private boolean resolveGroup(boolean all, boolean alwaysReset) {
        if (cacheGroup != null) {
            // The flag sends adds that the resolve triggers straight to the list.
            resolving = true;
            if (cacheGroup.resolve(this, all)) {
                cacheGroup = null;
                // An axis field's bounds are widened only once the whole group has reached the
                // list.
                applyMinMax();
            }
            resolving = false;
            if (alwaysReset)
                resetCaches();
        }
        return cacheGroup == null;
    }


    public void flushGroup() {
        if (cacheGroup != null)
            cacheGroup.flush();
    }


    /**
     * Without a pending group, marked values lose the set-aside flag and are marked used, then the
     * list is renumbered and its flags rederived; the values stay marked.
     */
    protected void releaseDirty() {
        if (cacheGroup == null) {
            for (int i = 0; i < values.size(); i++) {
                FormulaValue value = values.itemAt(i);
                if (value != null && value.isMarked()) {
                    value.setFlag(false);
                    value.setUsedIndexFlag();
                }
            }

            clearAndRecount();
        }
    }


    /**
     * Refills this field's maps, then walks the chain of previous cells, marking each field used
     * and refilling its maps; each field on the chain must have a group, since the walk reads its
     * previous cell.
     */
    public void propagateNames() {
        rebuildCaches();
        FillBase fillGroup = getGroup();
        if (fillGroup != null)
            for (CacheField field = fillGroup.getPreviousCell(); field != null; field = field.getGroup().getPreviousCell()) {
                field.setUsedIndexFlag();
                field.rebuildCaches();
            }

    }


    protected boolean tryEnterMode() {
        // A pending group under 250 values is resolved and the list compacted first.
        if (cacheGroup != null && cacheGroup.size() < 250) {
            resolveGroup(true, true);
            values.compact();
        }
        // Returns false when the field has a fill group or, with no pending group, when it has 250
        // values or fewer, fewer than 0.95 times as many values as records, or marked values.
        // Example: 10000 records and 9000 values give false; 9600 values fire the end notice. A
        // pending group of 250 or more skips the size tests.
        if (hasGroup() || cacheGroup == null && (values.size() <= 250 || values.size() < 0.94999999999999996D * (double) sheet.getRecordCount() || hasFlaggedValues()))
            return false;
        try {
            dispatcher.fire(endNotice);
            return true;
        } catch (IllegalStateException e) {
            // A listener that refuses with IllegalStateException makes the answer false.
            return false;
        }
    }


    /**
     * With a pending group the answer is false without looking at the list.
     */
    protected boolean hasFlaggedValues() {
        if (cacheGroup != null)
            return false;
        for (int i = 0; i < values.size(); i++)
            if (values.itemAt(i).isMarked())
                return true;

        return false;
    }


    private com.selnotia.sheet.Workbook getBook() {
        return getSheet().getWorkbook();
    }


    private CacheOwner getOwner() {
        return getSheet().getCacheOwner();
    }


    /**
     * Gives a calculated field the formula binary records keep for it: compiled, with the list of
     * the fields and items it names.
     */
    public void addListFormula(Object evaluation, ArrayList list) {
        // A compiled formula is turned back into its text; without one the parts are the text.
        String formula = evaluation instanceof com.selnotia.sheet.CellAnchor
                ? getSheet().decompileFormula((com.selnotia.sheet.CellAnchor) evaluation) : null;
        // Without a compiled formula, or when turning it back into text gives null, the parts'
        // string forms are joined in order with nothing between them.
        if (formula == null) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < list.size(); i++)
                text.append(list.get(i));
            formula = text.toString();
        }
        addTextFormula(formula);
    }

    /**
     * Gives a calculated field its formula.
     */
    public void addTextFormula(String s) {
        // Only calculated fields; the cast below also needs this object to be a CalculatedField.
        if (!isFlagE())
            throw new AssertionError();
        getSheet().defineFormula((CalculatedField) this, new com.selnotia.core.ArrayFormula(s));
    }

    public String getFormulaText() {
        if (!isFlagE())
            throw new AssertionError();
        CalculatedField field = (CalculatedField) this;
        // A calculated field with no formula yet gives an empty string.
        return field.getFormula() != null ? field.getFormula().getFormula().getText() : "";
    }


    public void setFlagO(boolean value) {
        flagO = value;
    }


    /**
     * Writes flag C, the dates flag; pendingFlag is left as it is.
     */
    public void setPendingFlag(boolean value) {
        setFlagC(value);
    }


    void setFlagN(boolean value) {
        flagN = value;
    }


    void setFlagQ(boolean value) {
        flagQ = value;
    }


    void setFlagRR(boolean value) {
        flagRR = value;
    }


    void setFlagSS(boolean value) {
        flagSS = value;
    }


    void setFlagTT(boolean value) {
        flagTT = value;
    }


    void setFlagP(boolean value) {
        flagP = value;
    }


    public void setStartDate(Calendar calendar) {
        // The calendar becomes a serial number through ExcelDate.fromCalendar.
        setMinValue(ExcelDate.fromCalendar(calendar));
    }


    public void setMinValue(double value) {
        hasBounds = true;
        minValue = value;
    }


    public void setEndDate(Calendar calendar) {
        setMaxValue(ExcelDate.fromCalendar(calendar));
    }


    public void setMaxValue(double value) {
        hasBounds = true;
        maxValue = value;
    }


    /**
     * Same effect as setMinValue.
     */
    public void setMinValueAlt(double value) {
        hasBounds = true;
        minValue = value;
    }


    public void setMaxValueAlt(double value) {
        hasBounds = true;
        maxValue = value;
    }


    public int countValues() {
        return getValueCount();
    }


    /**
     * Adds without locking, then returns the stored value for the number, an earlier equal value
     * when one exists.
     */
    public FormulaValue numberValue(double value) {
        addNumber(value, false);
        return valueFound(new Double(value));
    }


    /** The value equal to key, the one just added when it is new. */
    private FormulaValue valueFound(Object key) {
        FormulaValue found = findValue(key);
        return found != null ? found : lastValue();
    }


    /**
     * Axis fields read the last item of the resolved fill group, other fields the last value of
     * the list; both require at least one value.
     */
    private FormulaValue lastValue() {
        if (!isFlagV() && getValueCount() <= 0)
            throw new AssertionError();
        if (isFlagV() && getCountAfterResolve() <= 0) {
            throw new AssertionError();
        } else {
            return isFlagV() ? getWritableValue(getCountAfterResolve() - 1) : getLoadedValue(getValueCount() - 1);
        }
    }


    /**
     * Always appends a new marked reference, even when one with the same text exists. All maps are
     * dropped before and refCache again after, so later lookups scan the list, and lastValue
     * returns the new value.
     */
    public FormulaValue textValue(String s) {
        com.selnotia.util.TextBuffer text = new com.selnotia.util.TextBuffer();
        text.setText(s);
        resetCaches();
        createDetachedReference(text);
        refCache = null;
        return lastValue();
    }


    public FormulaValue referenceValue(String s) {
        com.selnotia.util.TextBuffer text = new com.selnotia.util.TextBuffer();
        text.setText(s);
        // Axis fields append to the fill group without deduplicating; other fields deduplicate
        // through refCache.
        if (isFlagV())
            referenceAt(text, -1, false);
        else
            addCachedReference(text, false);
        return isFlagV() ? lastValue() : valueFound(text);
    }


    public FormulaValue dateValue(Calendar calendar) {
        // Calendar fields 1, 2, 5, 11, 12 and 13 are YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY,
        // MINUTE and SECOND; MONTH counts from 0, hence the plus one. The lookup key is built from
        // the same parts, so it finds the value just added.
        addDate(calendar.get(1), calendar.get(2) + 1, calendar.get(5), calendar.get(11), calendar.get(12), calendar.get(13), false);
        return valueFound(DateValue.toKey(calendar.get(1), calendar.get(2) + 1, calendar.get(5), calendar.get(11), calendar.get(12), calendar.get(13)));
    }


    public FormulaValue booleanValue(boolean value) {
        addBoolean(value, false);
        return valueFound(Boolean.valueOf(value));
    }


    public FormulaValue emptyValue() {
        // findValue with a null key returns the blank value.
        ensureBlank(false);
        return valueFound(null);
    }


    public FormulaValue integerValue(int i) {
        // Not an error, so the lookup key is the plain number.
        addInteger(i, false, false);
        return valueFound(new Integer(i));
    }


    public int getIndex() {
        return getLegacyNewIndex();
    }


    public boolean isFlagCSet() {
        return isFlagC();
    }


    boolean isFlagRR() {
        return flagRR;
    }


    /**
     * Stores the inverse: true clears V.
     */
    public void setNotFlagV(boolean flag) {
        setFlagV(!flag);
    }


    public void startGroup(int index, int baseIndex) {
        if (hasGroup())
            throw new AssertionError("We're already a group!");
        // A negative baseIndex means no base field; the group starts at level 1.
        createGroup(index, baseIndex >= 0 ? sheet.getField(baseIndex) : null, 1);
    }


    public boolean isTextGroup() {
        return hasGroup() && !isFlagV();
    }


    public void setTextIndexMap(int[] itemMap) {
        if (!isTextGroup())
            throw new AssertionError("Field is not a text group!");
        // Index maps exist only for text groups of fields placed after the source fields, whose
        // group is a PairedTable.
        if (isBelowLegacyLimit()) {
            throw new AssertionError("Base text group does not have discrete items!");
        } else {
            ((PairedTable) getGroup()).setIndexMap(itemMap);
            return;
        }
    }


    /**
     * Stores the inverse in the axis's start-fixed setting; isAxisReversed reads it back inverted,
     * so the two round trip. setAxisLogarithmic does the same with the end-fixed setting.
     */
    public void setAxisReversed(boolean flag) {
        if (!hasGroup())
            throw new AssertionError();
        if (isTextGroup()) {
            throw new AssertionError();
        } else {
            ((AbstractAxis) getGroup()).setStartFixed(!(flag));
            return;
        }
    }


    public void setAxisLogarithmic(boolean flag) {
        if (!hasGroup())
            throw new AssertionError();
        if (isTextGroup()) {
            throw new AssertionError();
        } else {
            ((AbstractAxis) getGroup()).setEndFixed(!(flag));
            return;
        }
    }


    public void setAxisValue(double d) {
        if (!hasGroup())
            throw new AssertionError();
        if (isTextGroup()) {
            throw new AssertionError();
        } else {
            ((AbstractAxis) getGroup()).setMajor(d);
            return;
        }
    }


    public void setSeriesCount(int i) {
        if (!hasGroup())
            throw new AssertionError();
        if (isTextGroup())
            throw new AssertionError();
        // Allowed for a source field holding dates, or any field whose parent field holds dates;
        // the && binds before the ||.
        if (isBelowLegacyLimit() && isFlagC() || getParentField().isFlagC()) {
            ((SeriesFill) getGroup()).setMode(i);
            return;
        } else {
            throw new AssertionError();
        }
    }


    public void setDateStart(Calendar calendar) {
        if (!hasGroup())
            throw new AssertionError();
        if (isTextGroup()) {
            throw new AssertionError();
        }
        // The same date test as setSeriesCount, written as a refusal; on a field that is not a
        // source field the call passes the test and then changes nothing.
        if (!isBelowLegacyLimit() || !isFlagC()) {
            if (!getParentField().isFlagC())
                throw new AssertionError();
        }
        // Only a source field stores the start on its own axis.
        if (isBelowLegacyLimit())
            ((AbstractAxis) getGroup()).setStart(calendar.get(1), calendar.get(2) + 1, calendar.get(5), calendar.get(11), calendar.get(12), calendar.get(13));
        return;
    }


    public void setDateEnd(Calendar calendar) {
        if (!hasGroup())
            throw new AssertionError();
        if (isTextGroup()) {
            throw new AssertionError();
        }
        if (!isBelowLegacyLimit() || !isFlagC()) {
            if (!getParentField().isFlagC())
                throw new AssertionError();
        }
        if (isBelowLegacyLimit())
            ((AbstractAxis) getGroup()).setEnd(calendar.get(1), calendar.get(2) + 1, calendar.get(5), calendar.get(11), calendar.get(12), calendar.get(13));
        return;
    }


    public void setStepValue(double value) {
        if (!hasGroup())
            throw new AssertionError();
        if (isTextGroup()) {
            throw new AssertionError();
        }
        // The number test mirrors the date test above; the group must be a ValueAxis, and the
        // value goes to its minimum.
        if (!isBelowLegacyLimit() || !isFlagRR()) {
            if (!getParentField().isFlagRR())
                throw new AssertionError();
        }
        ((ValueAxis) getGroup()).setMinimum(value);
        return;
    }


    public void setStopValue(double value) {
        if (!hasGroup())
            throw new AssertionError();
        if (isTextGroup()) {
            throw new AssertionError();
        }
        if (!isBelowLegacyLimit() || !isFlagRR()) {
            if (!getParentField().isFlagRR())
                throw new AssertionError();
        }
        ((ValueAxis) getGroup()).setMaximum(value);
        return;
    }


    /**
     * The count of the axis group's items; text groups are refused.
     */
    public int getAxisIndex() {
        if (isTextGroup())
            throw new AssertionError("Field is a text group!");
        else
            return ((AbstractAxis) getGroup()).getItemCount();
    }


    /**
     * Counts pending numbers while a group waits, else the locked entries.
     */
    public int getPendingCount() {
        return cacheGroup != null ? cacheGroup.size() : lockedValues.size();
    }


    boolean isFlagP() {
        return flagP;
    }


    boolean isFlagN() {
        return flagN;
    }


    boolean isFlagQ() {
        return flagQ;
    }


    boolean isFlagTT() {
        return flagTT;
    }


    boolean isFlagO() {
        return flagO;
    }


    boolean isFlagSS() {
        return flagSS;
    }


    /**
     * Refuses fields that hold neither numbers nor dates; getMinValueRaw skips the check.
     */
    public double getMinValue() {
        if (!isFlagRR() && !isFlagC()) {
            throw new AssertionError();
        } else {
            return minValue;
        }
    }


    public double getMaxValue() {
        if (!isFlagRR() && !isFlagC()) {
            throw new AssertionError();
        } else {
            return maxValue;
        }
    }


    public boolean hasBounds() {
        return hasBounds;
    }


    public double getMinValueRaw() {
        return minValue;
    }


    public double getMaxValueRaw() {
        return maxValue;
    }


    /**
     * Any one condition is enough; a field with 30 values or fewer always qualifies, and
     * getValueCount may resolve a pending group along the way.
     */
    public boolean needsRebuild() {
        return isPending() || hasGroup() || getSheet().getUpdateCount() > 0 || getValueCount() <= 30 || isCached();
    }


    /**
     * Whether another field groups this one's groups further: linked as the group's previous
     * cell, or named by the file as the group's parent.
     */
    public boolean hasParentGroup() {
        return getGroup().getPreviousCell() != null || getGroup().getCursorIndex() >= 0;
    }


    /**
     * The index of the field grouping this one further, or -1 when none does.
     */
    public int getParentIndex() {
        if (!hasGroup())
            throw new AssertionError();
        // A linked previous cell wins over an index named by the file.
        if (!hasParentGroup())
            return -1;
        else if (getGroup().getPreviousCell() != null)
            return getGroup().getPreviousCell().getLegacyNewIndex();
        else
            return getGroup().getCursorIndex();
    }


    /**
     * Only for fields placed after the source fields; the answer is the index of the field the
     * group is built over.
     */
    public int getOwnerIndex() {
        if (!hasGroup())
            throw new AssertionError();
        if (isBelowLegacyLimit())
            throw new AssertionError();
        return getParentField().getLegacyNewIndex();
    }


    public int countTextItems() {
        if (!isTextGroup())
            throw new AssertionError("Field is not a text group!");
        if (isBelowLegacyLimit())
            throw new AssertionError("Base text group does not have discrete items!");
        PairedTable table = (PairedTable) getGroup();
        // The map must hold one entry per value of the parent field, else the call fails.
        if (table.getIndexMap().length != getParentField().getValueCount())
            throw new AssertionError();
        else
            return table.getIndexMap().length;
    }


    public int getTextItem(int i) {
        if (!isTextGroup())
            throw new AssertionError("Field is not a text group!");
        if (isBelowLegacyLimit())
            throw new AssertionError("Base text group does not have discrete items!");
        // Checks i against the map length, which countTextItems verifies against the parent's
        // value count.
        if (i < 0 || i >= countTextItems())
            throw new AssertionError();
        else
            return ((PairedTable) getGroup()).getIndexMap()[i];
    }


    public boolean isAxisReversed() {
        if (!hasGroup())
            throw new AssertionError();
        if (isTextGroup())
            throw new AssertionError();
        else
            return ((AbstractAxis) getGroup()).isStartFixed() == false;
    }


    public boolean isAxisLogarithmic() {
        if (!hasGroup())
            throw new AssertionError();
        if (isTextGroup())
            throw new AssertionError();
        else
            return ((AbstractAxis) getGroup()).isEndFixed() == false;
    }


    public boolean isSeriesGroup() {
        return hasGroup() && (getGroup() instanceof SeriesFill);
    }


    public int getSeriesCount() {
        if (!hasGroup())
            throw new AssertionError();
        if (isTextGroup())
            throw new AssertionError();
        // Same test as setSeriesCount.
        if (isBelowLegacyLimit() && isFlagC() || getParentField().isFlagC())
            return ((SeriesFill) getGroup()).getMode();
        else
            throw new AssertionError();
    }


    public Calendar getDateStart() {
        if (!hasGroup())
            throw new AssertionError();
        if (isTextGroup())
            throw new AssertionError();
        // A source field reads its own axis; a field after the source fields reads its parent
        // field's axis.
        if (isBelowLegacyLimit() && isFlagC() || getParentField().isFlagC())
            return DateValue.toCalendar((isBelowLegacyLimit() ? (AbstractAxis) getGroup() : (AbstractAxis) getParentField().getGroup()).getStartKey());
        else
            throw new AssertionError();
    }


    public Calendar getDateEnd() {
        if (!hasGroup())
            throw new AssertionError();
        if (isTextGroup())
            throw new AssertionError();
        if (isBelowLegacyLimit() && isFlagC() || getParentField().isFlagC())
            return DateValue.toCalendar((isBelowLegacyLimit() ? (AbstractAxis) getGroup() : (AbstractAxis) getParentField().getGroup()).getEndKey());
        else
            throw new AssertionError();
    }


    public double getAxisMajor() {
        if (!hasGroup())
            throw new AssertionError();
        if (isTextGroup())
            throw new AssertionError();
        else
            return ((AbstractAxis) getGroup()).getStep();
    }


    public double getStepValue() {
        if (!hasGroup())
            throw new AssertionError();
        if (isTextGroup())
            throw new AssertionError();
        // The value comes from this field's own group even when the parent's flag passed the test.
        if (isBelowLegacyLimit() && isFlagRR() || getParentField().isFlagRR())
            return ((ValueAxis) getGroup()).getStartValue();
        else
            throw new AssertionError();
    }


    public double getStopValue() {
        if (!hasGroup())
            throw new AssertionError();
        if (isTextGroup())
            throw new AssertionError();
        if (isBelowLegacyLimit() && isFlagRR() || getParentField().isFlagRR())
            return ((ValueAxis) getGroup()).getEndValue();
        else
            throw new AssertionError();
    }


    public FormulaValue getAxisItem(int i) {
        if (isTextGroup())
            throw new AssertionError("Field is a text group!");
        else
            return ((AbstractAxis) getGroup()).valueAt(i);
    }


    public void setTag(int i) {
        tag = i;
    }


    public int getTag() {
        return tag;
    }

    private boolean sealed = false;

    public void setSealed(boolean value) {
        this.sealed = value;
    }

    public boolean isSealed() {
        return sealed;
    }


    /**
     * Adds an error value, code being the error byte of binary records (0x07 for #DIV/0!).
     */
    public FormulaValue errorValue(int code) {
        addInteger(code, true, false);
        // The lookup key uses the same conversion of the code as addInteger, so the new or earlier
        // error value is found.
        return valueFound(new Integer(com.selnotia.util.MatrixCell.errorFromBiff((short) code)));
    }


    /**
     * Makes room for the count of items a file says follow.
     */
    public void setItemCount(int count) {
        // room only: ensureCapacity would also make count empty values before the items read
        values.reserve(count);
    }


    /**
     * Whether number values wait in a pending group to be resolved into the value list.
     */
    public boolean hasPending() {
        return cacheGroup != null;
    }


    /**
     * Keeps the values for a new refresh of the field: each is marked unused until a record uses
     * it again, and the lookup caches are rebuilt so that equal values are found.
     */
    public void reuseItems() {
        // With every value unused, a later compactValues sets aside any value no record has marked
        // used again.
        values.flagAllUnused();
        propagateNames();
    }


    /**
     * Forgets the bounds of the values read so far.
     */
    public void resetTotals() {
        hasBounds = false;
        minValue = 0.0D;
        maxValue = 0.0D;
    }


    public boolean isSorted() {
        return sorted;
    }


    public void setSorted(boolean value) {
        sorted = value;
    }


    public boolean isFiltered() {
        return filtered;
    }


    public void setFiltered(boolean value) {
        filtered = value;
    }


    /**
     * Orders the values: numbers, dates, texts, booleans, errors, then the blank, each kind in
     * ascending order, and numbers them in that order.
     */
    public void applyDefaultSort() {
        // Pending numbers are resolved first so they are sorted too.
        resolveGroup(true, false);
        final CacheOwner owner = getSheet().getCacheOwner();
        int count = values.size();
        FormulaValue[] sorted = new FormulaValue[count];
        for (int i = 0; i < count; i++)
            sorted[i] = values.itemAt(i);
        // Nulls sort last; Arrays.sort on objects is stable, so values that compare equal keep
        // their order.
        java.util.Arrays.sort(sorted, (a, b) -> a == null ? (b == null ? 0 : 1) : b == null ? -1 : a.compareValues(owner, b, false, true));
        for (int i = 0; i < count; i++)
            values.set(i, sorted[i]);
        // Item indexes follow the new order.
        values.reindex(0);
        this.sorted = true;
    }


    public boolean hasNumbers() {
        return isFlagRR();
    }


    /**
     * A calculated field computes its values from a formula over the other fields.
     */
    public boolean isCalculated() {
        return isFlagE();
    }


    /**
     * Readers store the summary flags a file gives; the next refreshFlags recomputes all of them.
     */
    public void setContainsSemiMixedTypes(boolean value) {
        setFlagP(value);
    }


    public void setContainsNonDate(boolean value) {
        setFlagN(value);
    }


    public void setContainsDate(boolean value) {
        setFlagC(value);
    }


    public void setContainsString(boolean value) {
        setFlagQ(value);
    }


    public void setContainsBlank(boolean value) {
        setFlagTT(value);
    }


    public void setContainsMixedTypes(boolean value) {
        setFlagO(value);
    }


    public void setContainsNumber(boolean value) {
        setFlagRR(value);
    }


    public void setContainsInteger(boolean value) {
        setFlagSS(value);
    }


    /**
     * Whether the field groups the items of a parent field.
     */
    public void setHasParentGroup(boolean value) {
        // Sets U, which makes createGroup build an item group.
        setFlagU(value);
    }


    /**
     * Listeners may refuse a change by throwing IllegalStateException: tryEnterMode turns that
     * into false, while fireBeginNotice passes it on.
     */
    public static interface CacheListener extends EventListener {


        public abstract void onBeginChange() throws IllegalStateException;


        public abstract void onEndChange() throws IllegalStateException;
    }

    /**
     * The settings a pivot field keeps for the cache field it shows.
     */
    public interface FieldSettings {
    }

    /**
     * Plain stored settings with no effect inside this class.
     */
    private boolean hideMissing;
    private boolean hasLastCell;

    /**
     * Whether the fields showing this cache field show it as a calculated field, whose data items
     * summarize only by sum (ChartSeriesValue.setFormatting refuses other functions).
     */
    public boolean isDisplayedByDefault() {
        return isCalculated();
    }

    /**
     * Whether items that no longer occur in the source are left out of the fields that show this
     * one.
     */
    public boolean hidesMissingItems() {
        return hideMissing;
    }

    public void setHidesMissingItems(boolean hide) {
        hideMissing = hide;
    }

    /**
     * Whether the field has items added by formulas (calculated items), which its fields keep
     * even outside the areas.
     */
    public boolean hasVisibleItems() {
        return calculatedItems != null && !calculatedItems.isEmpty();
    }

    /**
     * The number of the field's distinct values as loaded.
     */
    public int getLoadedCount() {
        return values.size();
    }

    /**
     * Whether the field ends a chain of fields grouping one another.
     */
    public boolean hasLastCell() {
        return hasLastCell;
    }

    public void setHasLastCell(boolean value) {
        hasLastCell = value;
    }

    // ---- the field as the cache writers read it

    /**
     * Resolves values still pending in a group, so that the lists read below are complete.
     */
    public void ensureLoaded() {
        resolveGroup(true, true);
    }

    public TextBuffer getName() {
        return getGroupName();
    }

    public FormatWriter getNumberFormat() {
        return getFormatWriter();
    }

    public boolean hasFormula() {
        return isCalculated();
    }

    /**
     * The formula of a calculated field compiled as the book compiles cell formulas.
     */
    public com.selnotia.sheet.CellAnchor getFormulaBytes() {
        // The formula text is compiled by the sheet; only calculated fields have one.
        return getSheet().compileFormula(getFormulaText());
    }

    /**
     * The operands of the formula of a calculated field: the fields and items it names.
     */
    public com.selnotia.pivot.FormulaPart[] getFormulaNodes() {
        CalculatedField field = (CalculatedField) this;
        com.selnotia.pivot.FormulaCells.Entry entry = field.getFormula();
        // No formula gives an empty array.
        int n = entry != null ? entry.partCount() : 0;
        com.selnotia.pivot.FormulaPart[] parts = new com.selnotia.pivot.FormulaPart[n];
        for (int i = 0; i < n; i++)
            parts[i] = entry.getPart(i);
        return parts;
    }

    public boolean isGrouped() {
        return hasGroup();
    }

    /**
     * A group of a field of the source: its items are its own values, not items of another
     * field.
     */
    public boolean isSimpleGroup() {
        return isBelowLegacyLimit();
    }

    /**
     * A group of discrete items named by the user, rather than ranges of numbers or dates.
     */
    public boolean isRangeGroup() {
        return isTextGroup();
    }

    public boolean isDateGroup() {
        return isFlagC();
    }

    public boolean isNumberGroup() {
        return isFlagRR();
    }

    public boolean hasParent() {
        return hasGroup() && hasParentGroup();
    }

    /**
     * The index of the field whose values the group groups: the field itself for a group of a
     * source field.
     */
    public int getBaseIndex() {
        // Without a group, or when the group has no end cell, the answer is the field's own index.
        CacheField base = hasGroup() ? getParentField() : null;
        return base != null ? base.getLegacyNewIndex() : getIndex();
    }

    public int getBaseValue() {
        return getBaseIndex();
    }

    public int getItemCount() {
        return getValueCount();
    }

    public FormulaValue getItem(int i) {
        return getLoadedValue(i);
    }

    public boolean hasItems() {
        return getValueCount() > 0;
    }

    /**
     * The number of items of a range group: its ranges.
     */
    public int getGroupItemCount() {
        return getAxisIndex();
    }

    public FormulaValue getGroupItem(int i) {
        return getAxisItem(i);
    }

    public int getDiscreteCount() {
        return countTextItems();
    }

    /**
     * For each value of the base field, the item of the group it falls in.
     */
    public int getDiscreteValue(int i) {
        return getTextItem(i);
    }

    public boolean isAutoStart() {
        return isAxisReversed();
    }

    public boolean isAutoEnd() {
        return isAxisLogarithmic();
    }

    /**
     * Whether the ranges of the group are ranges of dates, as its base field holds dates.
     */
    public boolean isDateRange() {
        // Unlike the date readers above, this one tolerates a field with no parent field.
        return isBelowLegacyLimit() && isFlagC() || getParentField() != null && getParentField().isFlagC();
    }

    /**
     * The unit the dates are grouped by (1 seconds to 7 years); 0 for ranges of numbers.
     */
    public int getGroupBy() {
        return isDateRange() ? getSeriesCount() : 0;
    }

    /**
     * Follows getDateStart's rules and fails where it does.
     */
    public java.util.Date getStartDate() {
        return getDateStart().getTime();
    }

    public java.util.Date getEndDate() {
        return getDateEnd().getTime();
    }

    public double getInterval() {
        return getAxisMajor();
    }

    public double getStartNum() {
        return getStepValue();
    }

    public double getEndNum() {
        return getStopValue();
    }

    public boolean containsSemiMixed() {
        return isFlagP();
    }

    public boolean containsNonDate() {
        return isFlagN();
    }

    public boolean containsString() {
        return isFlagQ();
    }

    public boolean containsBlank() {
        return isFlagTT();
    }

    public boolean containsMixed() {
        return isFlagO();
    }

    public boolean containsInteger() {
        return isFlagSS();
    }

    /**
     * The first and last date of a field holding dates, as serial numbers.
     */
    public double getMinDate() {
        return getMinValueRaw();
    }

    public double getMaxDate() {
        return getMaxValueRaw();
    }

    public boolean hasTextValues() {
        return isFlagP();
    }

    /**
     * Whether the field holds dates, which the binary records flag beside the numbers.
     */
    public boolean hasNulls() {
        return isFlagC();
    }

    public boolean hasRange() {
        return hasBounds();
    }
}
