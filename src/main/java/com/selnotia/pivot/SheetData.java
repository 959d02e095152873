/*
 * Holds a pivot cache. Its fields live in cellList, with the source fields first. Its calculated
 * items are rows in rowList, and the formulas of calculated fields sit in formulaList. Its source
 * is either a sheet range (valueType 0) or a query (valueType 3). A range is read in a fixed
 * order: setFormulas places one field per column in cells through assignNames; per-record calls
 * then give values by column position, apply counts each record, and setEnabled runs refreshAll,
 * which settles every field and empties cells. Listeners hear changes through prebuilt SheetEvent
 * objects, each of which calls its own listener method.
 */
package com.selnotia.pivot;

import com.selnotia.chart.ref.FormulaValue;
import com.selnotia.chart.ref.CacheField;
import com.selnotia.sheet.SheetModel;
import com.selnotia.sheet.CellRect;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;

/**
 * Besides its settings, the cache takes the calls of a range read (the methods after the range
 * marker below) and owns format selections, which name its fields by numbers counted from 1.
 */
public class SheetData extends com.selnotia.util.CopyableObject implements com.selnotia.chart.ref.renderer {
    /**
     * Created on first use by getCacheOwner, so it is null until something asks for the locale or
     * comparator.
     */
    private com.selnotia.util.CacheOwner cacheOwner;


    /**
     * The fields in the column order of the range being read, one per name given to assignNames.
     * The setCell methods and the error and text setters index it by column position, so they work
     * only between assignNames and the end of refreshAll, which clears it.
     */
    private final CacheField.CacheFieldArray cells = new CacheField.CacheFieldArray();
    /**
     * Set by markDirty when assignNames drops fields, and cleared by resetDirty only after rowList
     * has been committed.
     */
    private boolean dirty;


    private boolean showFormulas;
    private boolean showGridlines;
    private boolean showHeaders;
    private boolean showZeros;
    private boolean protectedFlag;
    private boolean autoRecalc;

    private final SheetEventDispatcher listeners = new SheetEventDispatcher();

    /**
     * Set by updateRowState when the cache has no fields, no source columns, or a record count
     * other than the one expected; assignNames clears it, and isNotProtected returns its negation.
     */
    private boolean needsRefresh;
    /**
     * Every field of the cache; getSourceFieldCount counts the leading ones read from the source.
     * Any method that adds, removes or moves fields resets the legacy indices afterwards, because
     * references and formulas name fields by that index.
     */
    private final CacheField.CacheFieldArray cellList = new CacheField.CacheFieldArray();
    /**
     * One NodeList per calculated item, appended by a FormulaSetter when its formula is set;
     * RowView and getCalculatedRow read them by position.
     */
    private final RowList rowList = new RowList();
    /**
     * The formula entries of calculated fields. applyFormula and setFormulaAt keep each entry
     * linked to its field, and the field to the entry.
     */
    private final FormulaCells.Store formulaList = new FormulaCells.Store();
    /**
     * 0 when content is a sheet range, 3 when it is a query; calcMode, compare and writeSheet
     * choose their case by this value.
     */
    private short valueType;
    /**
     * The record count: apply adds one per record, assignNames resets it to 0, and setRowCount
     * sets it outright.
     */
    private int usedCount;
    private int fillCount;
    /**
     * The number of source fields; assignNames sets it to the number of names, and refreshAll
     * propagates names only for the fields below it.
     */
    private int columnCount;
    private com.selnotia.core.ArrayFormula userName;
    /**
     * The value getRefreshDate and getZoomValue return; loadFormulas sets it to the current time
     * as a date serial.
     */
    private double zoomFactor;
    /**
     * A clone of the source's query object after copyFrom; compare and getContent go through
     * content instead.
     */
    private com.selnotia.chart.ref.QueryDataSource formulaValue;
    private final com.selnotia.sheet.Workbook context;
    private com.selnotia.biff.FormatApplier content;
    /**
     * The six event objects are built once per instance, bound to it as their source, and fired
     * again and again; each one only chooses which listener method to call.
     */
    private SheetEvent changeEvent;
    private SheetEvent formatEvent;
    private SheetEvent removeEvent;
    private SheetEvent rangeEvent;
    private SheetEvent rangeFormatEvent;
    private SheetEvent rangeClearEvent;
    private int defaultRowHeight = 3;
    private int defaultColumnWidth = 3;
    private int defaultFont = 3;




    /**
     * Adapts a CellCursor to a single-field PivotAreaReference; each subclass says where its
     * cursor comes from. getValue accepts only offset 0, and checkValid only a cursor holding a
     * single field.
     */
    private abstract class CellRangeBase implements PivotAreaReference {

        abstract CellCursor getCellBase();

        public int getField() {
            // The reference names its field by the field's legacy index in cellList, not by its
            // object.
            return ((CacheField)getCellBase().getField()).getLegacyNewIndex();
        }

        public void setCount(int value) {
            getCellBase().setCount(value);
        }

        public int getCount() {
            return getCellBase().count();
        }

        public boolean isSelected() {
            return getCellBase().getState();
        }

        public boolean checkValid() {
            if (!getCellBase().isSingle()) {
                throw new AssertionError();
            }
            return true;
        }

        public int getValue(int offset) {
            if (offset != 0) {
                throw new AssertionError();
            }
            return getCellBase().fieldAt(offset).getLegacyNewIndex();
        }

        public int getZero() {
            return 0;
        }

    }

    /**
     * Builds one calculated item. Area references are first added through the adapter, which fills
     * nodes; then a formula ends the item by giving nodes its result and appending nodes as the
     * cache's next row. A setter is meant for one item, since its nodes join rowList when the
     * formula is set.
     */
    public class FormulaSetter {
        private final NodeList nodes;
        private final FormulaRowAdapter adapter = new FormulaRowAdapter();

        private class FormulaRowAdapter extends PivotArea.Adapter {
            @Override
            public void addField(int index) {
                nodes.addField(getCellAt(index));
            }

            @Override
            public void setCompact(boolean value) {
            }
            @Override
            public boolean isCompact() {
                return true;
            }
            @Override
            public void setOutline(boolean value) {
            }
            @Override
            public boolean isOutline() {
                return false;
            }
            @Override
            public void reserve(int count) {
                nodes.reserve(count);
            }
            @Override
            public void moveTo(int position) {
                if (position != 0) {
                    throw new AssertionError();
                }
            }
            public int getReferenceCount() {
                return nodes.size();
            }
            /**
             * Here count is a field index in cellList, not a count. The cursor starts with count 1
             * and must join a NodeList that is still open, that is, one whose item has no formula
             * yet. The wrapper is kept in ranges, so getReference(n) returns the nth reference
             * added.
             */
            public PivotAreaReference addReference(int count, boolean state) {
                final CacheField field = getCellAt(count);
                final CellCursor cellBase = new CellCursor(nodes,field,state);
                cellBase.setIndex(count);
                if (!nodes.isOpen()) {
                    throw new AssertionError();
                }
                cellBase.setCount(1);
                nodes.addCursor(cellBase);
                CellRangeBase item = new CellRangeBase() {
                    @Override
                    CellCursor getCellBase() {
                        return cellBase;
                    }
                    public void addValue(int columnIndex) {
                        // Appends to the cursor the writable item of its field at columnIndex, so
                        // the reference names that item.
                        FormulaValue partValue = field.getWritableValue(columnIndex);
                        cellBase.addValue(partValue);
                    }



                };
                ranges.add(item);
                return item;
            }

            public PivotAreaReference getReference(int index) {
                return (PivotAreaReference) ranges.get(index);
            }

            /**
             * Parallels the cursors added to nodes, in the same order, so indexes into ranges and
             * nodes agree.
             */
            private final List ranges = new ArrayList();
        }

        /**
         * Ends the item from an already parsed area and its parts. The parts are added to a fresh
         * context in list order, and that order becomes the order of the result's parts.
         */
        public void setFormulaParts(FormulaCells.Formula area, ArrayList parts) {
            FormulaContext context = new FormulaContext(SheetData.this,false);
            for (int i=0;i<parts.size();i++) {
                context.addPart((FormulaPart) parts.get(i));
            }
            FormulaCells.Result item = new FormulaCells.Result(area,context.toParts());
            nodes.setResult(item);
            setRow(nodes);
        }
        /**
         * Parses the text against this cache in a context built with true, where setFormulaParts
         * uses false. Null text still ends the item and appends a row, with a result that holds no
         * formula.
         */
        public void setFormulaText(String text) throws com.selnotia.core.BookException {
            com.selnotia.core.ArrayFormula name= text != null ? new com.selnotia.core.ArrayFormula(text) : null;
            FormulaContext context = new FormulaContext(SheetData.this,true);
            FormulaCells.Formula area = text !=null ? FormulaCells.parse(name,SheetData.this,context) : null;

            FormulaCells.Result result = new FormulaCells.Result(area,context.toParts());
            nodes.setResult(result);
            setRow(nodes);
        }

        public PivotArea getAdapter() {
            return adapter;
        }

        /**
         * The pivot area the item applies to, to be filled with its references; an item with
         * several areas gets their references in one list.
         */
        public PivotArea addArea() {
            return adapter;
        }

        /**
         * A new area of the item, as binary records give them.
         */
        public PivotArea newPivotArea() {
            return adapter;
        }

        /**
         * Ends the item with its compiled formula, as binary records keep it; items lists the
         * fields and items the formula names, which its text names again.
         */
        public void addCalculatedItem(com.selnotia.sheet.CellAnchor formula, ArrayList items) throws com.selnotia.core.BookException {
            setFormulaText(decompileFormula(formula));
        }

        /**
         * Sets the formula text of the item, which ends it: it becomes the next row of the cache.
         */
        public void setFormula(String text) throws com.selnotia.core.BookException {
            setFormulaText(text);
        }
        /**
         * The NodeList is created for this cache at once, so references can be added before any
         * formula.
         */
        public FormulaSetter() {
            nodes=NodeList.create(SheetData.this);

        }

    }

    /**
     * A read-only view of a row that already exists. Its index is checked against rowCount when
     * the view is made and then kept, so the view always reads the row at that position.
     */
    public class RowView {
        private RowView(int index) {
            if (index < 0 || index >= rowCount()) {
                throw new AssertionError();
            }
            this.index = index;
        }
        /**
         * Presents the row's cursors as references. Every call that would change the area throws.
         */
        private class RowViewAdapter extends  PivotArea.Adapter {
            @Override
            public boolean isCompact() {
                return true;
            }
            @Override
            public boolean isOutline() {
                return false;
            }
            @Override
            public int getStart() {
                return 0;
            }
            public int getReferenceCount() {
                return getRowNodes().size();
            }
            public void addField(int index) {
                throw new UnsupportedOperationException();
            }
            public void reserve(int count) {
                throw new UnsupportedOperationException();
            }
            public void moveTo(int position) {
                if (position != 0) {
                    throw new AssertionError();
                }
            }
            public PivotAreaReference addReference(int position, boolean state) {
                throw new UnsupportedOperationException();
            }
            /**
             * Builds a new wrapper on each call and looks its cursor up again each time it is
             * used. Every cursor must still hold exactly one field, or getCellBase fails its
             * assertion.
             */
            public PivotAreaReference getReference(int row) {
                final NodeList nodes=getRowNodes();
                return new CellRangeBase() {
                    @Override
                    public int getValue(int offset) {
                        if (offset != 0) {
                            throw new AssertionError();
                        }
                        final CellCursor base = (CellCursor)nodes.cursorAt(row);
                        final CacheField field = (CacheField)base.getField();
                        return base.fieldAt(offset).getLegacyNewIndex();
                    }

                    @Override
                    CellCursor getCellBase() {
                        CellCursor cursor = (CellCursor)nodes.cursorAt(row);
                        if (cursor.count() != 1) {
                             throw new AssertionError();
                        }
                        return cursor;
                    }

                    public void addValue(int position) {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        }

        private NodeList getRowNodes() {
            return rowAt(index);
        }

        public PivotArea getAdapter() {
            // Only a row whose NodeList is still open can be viewed.
            if (!getRowNodes().isOpen()) {
                throw new AssertionError();
            }
            return new RowViewAdapter();
        }

        private final int index;
    }

    /**
     * An event that knows which SheetListener method it calls, so one dispatcher fires every kind.
     * getOwner casts the source back to the cache that built the event.
     */
    protected abstract static class SheetEvent extends EventObject {
        SheetEvent(SheetData source) {
            super(source);
        }
        public SheetData getOwner() {
            return (SheetData) getSource();
        }
        protected abstract void dispatch(SheetListener listener);

        private CacheField field;

        protected CacheField getCacheField() {
            return field;
        }
    }

    public interface SheetListener extends EventListener {
        void onSheetChange(SheetData sheet);
        void onSheetUpdate(SheetData sheet);
        void onSheetEvent();

        void onCellChange(CacheField field);
        void onCellUpdate(CacheField field);
        void onCellRemove(CacheField field);

    }

    /**
     * Hands each listener to the event's own dispatch, so the listener list needs no switch on
     * event kinds.
     */
    public static class SheetEventDispatcher extends com.selnotia.util.ListenerList<RuntimeException> {
        @Override
        protected void dispatch(EventListener listener, EventObject event) {
            ((SheetEvent)event).dispatch((SheetListener)listener);
        }
        public SheetEventDispatcher() {
            super(SheetListener.class);
        }
    }

    /**
     * The copy shares the source's workbook but builds its own event objects, so events it fires
     * name the copy as their owner. Flags, counts and lists are not set here; copyFrom copies
     * those.
     */
    protected SheetData(SheetData source,com.selnotia.biff.CopyContext context) {
        super(source,context);

        this.context = source.context;
        changeEvent = new SheetEvent(this) {
            @Override
            protected void dispatch(SheetListener listener) {
                listener.onSheetChange(getOwner());
            }
        };
        formatEvent = new SheetEvent(this) {
            @Override
            protected void dispatch(SheetListener listener) {
                listener.onSheetUpdate(getOwner());
            }
        };
        removeEvent = new SheetEvent(this) {
            @Override
            protected void dispatch(SheetListener listener) {
                listener.onSheetEvent();
            }
        };
        rangeEvent = new SheetEvent(this) {
            @Override
            protected void dispatch(SheetListener listener) {
                listener.onCellChange(getCacheField());
            }
        };
        rangeFormatEvent = new SheetEvent(this) {
            @Override
            protected void dispatch(SheetListener listener) {
                listener.onCellUpdate(getCacheField());
            }
        };
        rangeClearEvent = new SheetEvent(this) {
            @Override
            protected void dispatch(SheetListener listener) {
                listener.onCellRemove(getCacheField());
            }
        };

    }

    /**
     * A new cache shows formulas and recalculates automatically; its gridline, header, zero and
     * protection flags start off. It has no content and valueType 0 until setContent or the
     * constructor below gives one.
     */
    public SheetData(com.selnotia.sheet.Workbook context) {
        changeEvent = new SheetEvent(this) {
            @Override
            protected void dispatch(SheetListener listener) {
                listener.onSheetChange(getOwner());
            }
        };
        formatEvent = new SheetEvent(this) {
            @Override
            protected void dispatch(SheetListener listener) {
                listener.onSheetUpdate(getOwner());
            }
        };
        removeEvent = new SheetEvent(this) {
            @Override
            protected void dispatch(SheetListener listener) {
                listener.onSheetEvent();
            }
        };
        rangeEvent = new SheetEvent(this) {
            @Override
            protected void dispatch(SheetListener listener) {
                listener.onCellChange(getCacheField());
            }
        };
        rangeFormatEvent = new SheetEvent(this) {
            @Override
            protected void dispatch(SheetListener listener) {
                listener.onCellUpdate(getCacheField());
            }
        };
        rangeClearEvent = new SheetEvent(this) {
            @Override
            protected void dispatch(SheetListener listener) {
                listener.onCellRemove(getCacheField());
            }
        };

        this.context = context;
        showFormulas = true;
        showGridlines = false;
        showHeaders = false;
        showZeros = false;
        protectedFlag = false;
        autoRecalc = true;


    }
    /**
     * A cache over a sheet range: valueType 0 marks the content as a FormulaContent, which compare
     * and writeSheet then cast it to.
     */
    public SheetData(com.selnotia.sheet.Workbook context, com.selnotia.sheet.FormulaContent content) {
        this(context);
        setValueType((short)0);
        this.content = content;
    }

    @Override
    public com.selnotia.util.Copyable2 createCopy(com.selnotia.util.CopyInfo context) {
        // A CopyContext passed in is used as is; any other CopyInfo is replaced by a fresh
        // CopyContext.
        return new SheetData(this, context instanceof com.selnotia.biff.CopyContext ? (com.selnotia.biff.CopyContext) context : new com.selnotia.biff.CopyContext());
    }

    /**
     * Copies every setting and count, and copies userName into a new ArrayFormula. The formula
     * entries and row NodeLists are added as the same objects, so source and copy share them,
     * while cellList is copied with the copy context. A query source is cloned, and it becomes the
     * content only after super.copyFrom has run; any other content is shared with the source.
     */
    @Override
    public void copyFrom(com.selnotia.util.Constraint source, com.selnotia.util.CopyInfo context) {
        SheetData sheet = (SheetData) source;
        listeners.copy(sheet.listeners, context);
        showFormulas = sheet.showFormulas;
        showGridlines = sheet.showGridlines;
        showHeaders = sheet.showHeaders;
        showZeros = sheet.showZeros;
        protectedFlag = sheet.protectedFlag;
        autoRecalc = sheet.autoRecalc;
        needsRefresh = sheet.needsRefresh;
        valueType = sheet.valueType;
        usedCount = sheet.usedCount;
        fillCount = sheet.fillCount;
        columnCount = sheet.columnCount;
        userName = sheet.userName != null ? new com.selnotia.core.ArrayFormula(sheet.userName) : null;
        zoomFactor = sheet.zoomFactor;
        defaultRowHeight = sheet.defaultRowHeight;
        defaultColumnWidth = sheet.defaultColumnWidth;
        defaultFont = sheet.defaultFont;
        for (int i = 0; i < sheet.formulaList.size(); i++)
            formulaList.addItem(sheet.formulaList.get(i));
        cellList.copyFrom(sheet.cellList, context);
        for (int i = 0; i < sheet.rowList.size(); i++)
            rowList.add(sheet.rowList.get(i));

        formulaValue = sheet.formulaValue != null ? (com.selnotia.chart.ref.QueryDataSource) sheet.formulaValue.clone(context) : null;

        super.copyFrom(source,context);
        content = formulaValue != null ? formulaValue : sheet.content;
    }

    /**
     * Returns 0 when the two caches match and 1 otherwise. It checks the counts, flags and fields
     * first, and userName ignoring case. Then only a range source (valueType 0) or a query source
     * (valueType 3) can give 0; any other type gives 1. Listeners, defaults, rows and formulas are
     * not compared.
     */
    @Override
    public int compare(com.selnotia.util.Constraint source, com.selnotia.util.CopyInfo context) {
        SheetData sheet = (SheetData) source;
        if (zoomFactor != sheet.zoomFactor ||
            usedCount != sheet.usedCount ||
            needsRefresh != sheet.needsRefresh ||
            fillCount != sheet.fillCount ||
            columnCount != sheet.columnCount ||
            valueType != sheet.valueType ||
            (userName != null ?
            !userName.equalsIgnoreCase(sheet.userName)
            : sheet.userName != null) ||
            showFormulas != sheet.showFormulas ||
            showGridlines != sheet.showGridlines ||
            showHeaders != sheet.showHeaders ||
            showZeros != sheet.showZeros ||
            protectedFlag != sheet.protectedFlag ||
            autoRecalc != sheet.autoRecalc ||
            !cellList.equals(sheet.cellList)) {
            return 1;
        }
        switch (valueType) {
            case 0:
                if(!((com.selnotia.sheet.FormulaContent)content).matches((com.selnotia.sheet.FormulaContent)sheet.content)) return 1;
                return 0;
            case 3:
                return ((com.selnotia.chart.ref.QueryDataSource) content).compare((com.selnotia.chart.ref.QueryDataSource) sheet.content, context);
        }
        return 1;
    }


    /**
     * Drops the source and its query object together, so formulaValue is never left without
     * content.
     */
    protected void clearCache() {
        if (content!=null) {
            content = null;
            formulaValue = null;
        }
    }

    protected boolean hasListeners() {
        return listeners.listenerCount() > 0;
    }

    /**
     * Maps valueType 0 to a range and 3 to a query; any other value gives null.
     */
    protected QueryTarget.Mode calcMode() {
        switch (valueType) {
            case 0:
                return QueryTarget.Mode.RANGE;
            case 3:
                return QueryTarget.Mode.QUERY;
            default:
                return null;
        }
    }

    protected final boolean isNotProtected() {
        return !needsRefresh;
    }

    public final boolean showFormulasFlag() {
        return showFormulas;
    }

    protected final boolean showGridlinesFlag() {
        return showGridlines;
    }

    protected final boolean showHeadersFlag() {
        return showHeaders;
    }

    protected final boolean showZerosFlag() {
        return showZeros;
    }

    protected final boolean protectedValue() {
        return protectedFlag;
    }

    protected final boolean autoRecalcFlag() {
        return autoRecalc;
    }

    protected final RowList rowListValue() {
        return rowList;
    }

    protected final void setShowFormulas(boolean flag) {
        showFormulas = flag;
    }

    protected final void setShowGridlines(boolean flag) {
        showGridlines = flag;
    }

    protected final void setShowHeaders(boolean flag) {
        showHeaders = flag;
    }

    protected final void setShowZeros(boolean flag) {
        showZeros = flag;
    }

    protected final void setProtectedFlag(boolean flag) {
        protectedFlag = flag;
    }

    protected final void setAutoRecalc(boolean flag) {
        autoRecalc = flag;
    }

    protected final void markDirty() {
        dirty = true;
    }

    /**
     * The rows are committed before the flag drops, so the cache is never marked clean with
     * uncommitted rows.
     */
    private void resetDirty() {
        rowList.commit();
        dirty = false;
    }

    protected final void setUsedCount(int count) {
        usedCount = count;
    }

    protected final void setFillCount(int count) {
        fillCount = count;
    }

    public final void setColumnCount(int count) {
        columnCount = count;
    }

    protected final void setUserName(com.selnotia.core.ArrayFormula name) {
        userName = name;
    }

    protected final void setRowHeightDouble(double height) {
        zoomFactor = height;
    }

    public final void setValueType(short type) {
        valueType = type;
    }

    /**
     * Any nonzero state marks every field as pending, and 0 clears them all; refreshAll later
     * compacts pending fields and clears the marks.
     */
    protected void setRefresh(int state) {
        for (int i = 0; i < cellList.size(); i++)
            cellList.get(i).setPending(state != 0);
    }

    public com.selnotia.biff.FormatApplier getContent() {
        return content;
    }

    /**
     * formulaValue is reset first, so it is non-null only while the content is a com.selnotia.chart.ref.QueryDataSource.
     * Content of any other type leaves valueType unchanged.
     */
    public void setContent(com.selnotia.biff.FormatApplier c) {
        content = c;
        formulaValue = null;
        if (c instanceof com.selnotia.sheet.FormulaContent) {
            setValueType((short)0);
        } else if (c instanceof com.selnotia.chart.ref.QueryDataSource) {
            formulaValue = (com.selnotia.chart.ref.QueryDataSource) c;
            setValueType((short)3);
            ((com.selnotia.chart.ref.QueryDataSource) c).setListener(this);
        }
    }

    protected final com.selnotia.sheet.Workbook getContext() {
        return context;
    }

    protected final com.selnotia.util.CacheOwner getOptions() {
        return getCacheOwner();
    }

    /**
     * Compares the cache's texts as its locale does.
     */
    public com.selnotia.util.TextComparator getComparator() {
        // Made once from the owner's locale; a later change of locale does not reach a comparator
        // already made.
        if (comparator == null)
            comparator = new com.selnotia.util.TextComparator(getCacheOwner().getLocale());
        return comparator;
    }

    private com.selnotia.util.TextComparator comparator;

    /**
     * How many updates of the cache are under way.
     */
    public int getUpdateCount() {
        return updateCount;
    }

    public void beginUpdate() {
        updateCount++;
    }

    public void endUpdate() {
        // An end without a matching begin leaves the count at 0, so it never goes negative.
        if (updateCount > 0)
            updateCount--;
    }

    private int updateCount;

    /**
     * The locale and caches the cache's texts are compared and formatted with.
     */
    public com.selnotia.util.CacheOwner getCacheOwner() {
        if (cacheOwner == null)
            cacheOwner = new com.selnotia.util.CacheOwner();
        return cacheOwner;
    }

    protected int getUsedCount() {
        return usedCount;
    }

    /**
     * The number of fields in cellList.
     */
    public int getFillCount() {
        return cellList.size();
    }

    public int getColumnCount() {
        return columnCount;
    }

    public int rowCount() {
        return rowList.size();
    }

    public NodeList rowAt(int index) {
        return rowList.get(index);
    }

    protected void setRow(NodeList nodes) {
        rowList.add(nodes);
    }

    protected int cellCount() {
        return formulaList.size();
    }

    protected FormulaCells.Entry getFormulaAt(int index) {
        return (FormulaCells.Entry) formulaList.get(index);
    }

    /**
     * An index equal to cellCount appends the entry. A lower index replaces the entry there: the
     * new entry takes over the old entry's field, and the field now points at the new entry. For
     * example, with 2 entries, index 2 appends and index 1 replaces the second.
     */
    protected void setFormulaAt(FormulaCells.Entry entry, int index) {
        if (index == cellCount()) {
            formulaList.addItem((Object) entry);
        } else {
            CacheField field = ((FormulaCells.Entry) formulaList.get(index)).getField();
            entry.setField((com.selnotia.chart.ref.CalculatedField) field);
            ((com.selnotia.chart.ref.CalculatedField) field).setFormula(entry);
            formulaList.set(index, entry);
        }
    }

    protected short valueKind() {
        return valueType;
    }

    protected double zoom() {
        return zoomFactor;
    }

    /**
     * Each call overwrites the stored name with the system property user.name and returns that
     * text, creating the ArrayFormula first if there is none.
     */
    protected String userNameValue() {
        if (userName == null) {
            userName = new com.selnotia.core.ArrayFormula();
        }
        userName.setText(System.getProperty("user.name"));
        return userName.toString();
    }

    public CacheField getCellAt(int index) {
        return cellList.get(index);
    }

    /**
     * Appends a plain or calculated field and renumbers every legacy index; the field has no name
     * until the caller gives one.
     */
    protected CacheField newCell(boolean calculated) {
        CacheField field = calculated ? new com.selnotia.chart.ref.CalculatedField(this) :
            new CacheField(this);
        cellList.add(field);
        cellList.resetLegacyIndices();
        return field;
    }

    /**
     * Sets the legacy index to the position the field is about to take, the list size before the
     * add, so nothing else needs renumbering.
     */
    protected CacheField newCellNamed(com.selnotia.core.ArrayFormula name) {
        CacheField field = new CacheField(this,new com.selnotia.util.TextBuffer(name));
        field.setLegacyNewIndex(cellList.size());
        cellList.add(field);
        return field;
    }

    /**
     * Removes the field from cellList and renumbers the fields that remain.
     */
    public void addCellObject(CacheField field) {
        cellList.removeElement(field);
        cellList.resetLegacyIndices();
    }

    /**
     * The number of records, as getUsedValue gives it.
     */
    public int getRecordCount() {
        return getUsedCount();
    }

    public CacheField getField(int index) {
        return getCellAt(index);
    }

    /**
     * All fields, the calculated ones and groups included.
     */
    public int getFieldCount() {
        return getFillCount();
    }

    /**
     * The fields read from the source; they come first.
     */
    public int getSourceFieldCount() {
        return getColumnCount();
    }

    public com.selnotia.sheet.Workbook getWorkbook() {
        return getContext();
    }

    public com.selnotia.util.ListenerList getEventDispatcher() {
        return listeners;
    }

    /**
     * Sends the change event to one listener directly, without going through the dispatcher.
     */
    protected void fireListener(SheetListener listener) {
        changeEvent.dispatch(listener);
    }

    /**
     * Suspends grouping on every field; finishAll resumes it after the values are recounted.
     */
    protected void updateAll() {
        for (int i = 0; i < cellList.size(); i++) {
            cellList.get(i).suspendGroup();
        }
    }

    /**
     * Fields finish first (their values read numbered, as records and items name them), then
     * formulas are resolved against them, and only then are row results cleared and attached
     * again, last row first.
     */
    protected void finishAll() {
        for (int i = 0; i < cellList.size(); i++) {
            cellList.get(i).clearAndRecount();
            cellList.get(i).resumeGroup();
        }
        for (int i = 0; i < cellCount(); i++) {
            getFormulaAt(i).resolve();
        }
        rowList.clearResults();
        for (int i = rowCount(); i-- > 0;) {
             ((FormulaCells.Result)rowList.get(i).getResult()).attach(this);
        }
        // each calculated item read computes its item of the field its area names
        for (int i = 0; i < rowCount(); i++) {
            FormulaCells.Formula formula = ((FormulaCells.Result) rowList.get(i).getResult()).getContent();
            // Only a row with a formula and at least one cursor adds an item, and only its first
            // cursor's first value names the item.
            if (formula != null && rowList.get(i).size() > 0) {
                CellCursor cursor = (CellCursor) rowList.get(i).cursorAt(0);
                ((CacheField) cursor.getField()).putCalculatedItem(cursor.fieldAt(0), formula);
            }
        }
    }

    /**
     * Renumbers first, then flags unused entries on each field, last to first.
     */
    protected void resetRows() {
        cellList.resetLegacyIndices();
        for (int i = getFillCount(); --i>=0;) {
            cellList.get(i).markUnusedFlags();
        }
    }




    public void writeSheet(boolean keepNullCellsAccessible,boolean allCellsAsOne,
                           boolean excelCompatibility, boolean isVMLDraw, short vmlObjStart)
            throws InterruptedException {
        // Only a range source is marked used, since valueType 0 is the case where content is a
        // FormulaContent.
        if (content != null && valueType == 0) {
            ((com.selnotia.sheet.FormulaContent) content).setUsed();
        }
        for (int i = 0; i < rowList.size(); i++) {
            FormulaCells.Result group = (FormulaCells.Result)rowList.get(i).getResult();
            if (group != null && group.getContent() != null ) {
                group.getContent().setUsed();
            }
        }
        this.formulaList.markUsed();
    }

    /**
     * The content drives the cache through its reader calls; a read failure comes back wrapped as
     * a BookException. Content must be set before this is called.
     */
    protected void loadFormulas() throws com.selnotia.core.BookException {
        try {
            content.applyTo(this);
        } catch (com.selnotia.util.XlsException e) {
            throw new com.selnotia.core.BookException(e);
        }
        // The refresh date becomes the current time as a date serial, and it is set only after a
        // read that did not throw.
        zoomFactor = com.selnotia.util.ExcelDate.fromMillis(System.currentTimeMillis());
        defaultColumnWidth = 3;
    }

    /**
     * Each name is matched against the existing fields. A plain field with its group intact is
     * reused: it moves to the column's position and keeps its items. A name that some field
     * already placed carries as group name is retried with a number appended. Otherwise a new
     * field is made at that position. Then calculated fields are kept, unused fields are dropped,
     * and the source field count becomes the number of names. If formats is not null it needs an
     * entry for each name.
     */
    public void assignNames(com.selnotia.core.ArrayFormula[] names,
                            com.selnotia.util.FormatWriter[] formats) {
        needsRefresh = false;
        getOptions();
        cellList.flagAllUnused();
        cells.clear();
        for (int i = 0; i < names.length; i++) {
            CacheField field = null;
            com.selnotia.core.ArrayFormula name = names[i];
            int attempt = 0;
            // The first pass tries the name as given. attempt is 1 after that pass, and each retry
            // raises it before appending, so a clashing name "Sales" is tried next as "Sales2",
            // then "Sales3".
            do {
                if (attempt++ > 0) {
                    name = new com.selnotia.core.ArrayFormula(names[i]);
                    name.appendNumber(attempt);
                }
                // findNextMatch is given i-1, where findCell gives -1.
                int at = cellList.findNextMatch(new com.selnotia.util.TextBuffer(name),i-1);
                field = at >= 0 ? cellList.get(at) : null;
                // A calculated field, or a grouped field whose group is no longer intact, is not
                // reused for a source column; a new field is made instead.
                if (field == null || (field.hasGroup() && !field.getGroup().isIntact()) ||
                        field.isCalculated()) {
                        int f = 0;
                        for (; f < i; f++) {
                            if (new com.selnotia.util.TextBuffer(name).compareWith(getOptions(),
                                    getCellAt(f).getGroupName(),
                                    true) == 0) {
                                break;
                            }
                        }
                        // Breaking the loop early means a field already placed at 0..i-1 has this
                        // name as its group name, so field stays null and the loop retries with
                        // the next number.
                        if (f < i) {
                            field = null;
                        } else {
                            field = newCellNamed(name);
                            field.resetAll();
                            // newCellNamed appends at the end, so the new field is moved to
                            // position i unless it already landed there.
                            if (cellList.size() - 1 != i) {
                                cellList.removeRange(cellList.size() -1, 1);
                                cellList.insertAt(field, i);
                            }
                        }
                } else {
                    if (i != at) {
                        cellList.removeRange(at, 1);
                        cellList.insertAt(field, i);
                    }
                    field.setUsedIndexFlag();
                    field.reuseItems();
                }
            } while (field == null);
            cells.add(field);
            // Reused and new fields alike start the read with no cache group and zeroed totals.
            field.clearCacheGroup();
            field.resetTotals();
            if (formats != null) {
                field.setFormatWriter(formats[i]);
            }
        }

        // Calculated fields are not among the names, so they are flagged used here or removeUnused
        // would drop them.
        for (int i = 0; i < cellList.size(); i++) {
            CacheField field = getCellAt(i);
            if (field.isCalculated()) {
                field.setUsedIndexFlag();
            }
        }

        int count = cellList.size();
        cellList.removeUnused(0);
        // Fields were dropped, so the cache is marked dirty until refreshAll commits.
        if (cellList.size() != count) {
            markDirty();
        }
        cellList.resetLegacyIndices();
        setColumnCount(names.length);
        usedCount = 0;
    }

    public void setRowHeight(int height) {
        throw new UnsupportedOperationException();
    }

    public void noop(com.selnotia.core.ArrayFormula name) {
    }

    public void incrementUsed() {
        usedCount++;
    }

    /**
     * Settles the fields once every record has been read. Pending fields, or all fields if signal
     * is set, compact their values; groups are refreshed from last to first; sort and filter flags
     * are reset and the format listeners run; then every field recounts and finishes loading.
     * Names propagate only over the source fields. After the rows are committed, listeners hear
     * the change, pending groups are flushed, pending marks are cleared, and cells is emptied,
     * which ends the read.
     */
    public void refreshAll(boolean signal) {
        try {
            int count = cellList.size();
            for (int i = 0; i < count; i++) {
                CacheField field = cellList.get(i);
                if (signal || field.isPending()) {
                    field.compactValues();
                }
            }
            for (int i = count; --i >= 0;) {
                cellList.get(i).refreshGroup();
            }

            clearFormats();
            count = cellList.size();
            for (int i = 0; i < count; i++) {
                cellList.get(i).clearAndRecount();
            }
            for (int i = 0; i < count; i++) {
                cellList.get(i).finishLoad();
            }
            // Only the first columnCount fields, the ones read from the source, propagate their
            // names.
            for (int i = 0; i < getColumnCount(); i++) {
                cellList.get(i).propagateNames();
            }
            for (int i = 0; i < count; i++) {
                cellList.get(i).markUnusedFlags();
            }

            resetDirty();

            listeners.fire(changeEvent);

            for (int i = count; --i >= 0;) {
                CacheField field = cellList.get(i);
                if (field.hasPending()) {
                    field.flushGroup();
                }
                field.setPending(false);
            }
            cells.clear();
        } catch (com.selnotia.core.BookException e) {
        }
    }

    private void clearFlags() {
        int count = cellList.size();
        for (int i = 0; i < count; i++) {
            CacheField field = cellList.get(i);
            field.setSorted(false);
            field.setFiltered(false);
        }
    }

    /**
     * Listeners hear the format event after the flags are cleared, so a field a listener sorts
     * keeps that order, and only fields still unsorted get the default sort.
     */
    private void clearFormats() throws com.selnotia.core.BookException {
        clearFlags();
        listeners.fire(formatEvent);
        int count = cellList.size();
        for (int i = 0; i < count; i++) {
            CacheField field = cellList.get(i);
            if (!field.isSorted()) {
                field.applyDefaultSort();
            }
        }

    }

    public void setCellFlag(int position, boolean value) {
        cells.get(position).addBoolean(value, true);
    }

    /**
     * Rounds to the nearest second. For example, 1.5 gives 129600 seconds, one day and twelve
     * hours after the base day, so the stored date falls on the next day at 12:00:00.
     */
    public void setCellNumber(int position, double value) {
        CacheField cell = cells.get(position);
        // The serial counts days from 1899-12-30, the fraction the time of day, to the second.
        long seconds = Math.round(value * 86400.0);
        java.time.LocalDateTime date = java.time.LocalDateTime.of(1899, 12, 30, 0, 0).plusSeconds(seconds);
        cell.addDate(date.getYear(), date.getMonthValue(), date.getDayOfMonth(),
                date.getHour(), date.getMinute(), date.getSecond(),
                true);
    }

    public void setCellDouble(int position, double value) {
        cells.get(position).addNumber(value, true);
    }

    /**
     * The false flag marks a plain number; setRange passes true for an error code.
     */
    public void setCellInt(int position, int value) {
        cells.get(position).addInteger(value, false, true);
    }

    public void setCellText(int position, com.selnotia.core.ArrayFormula text) {
        // Text longer than 255 characters is cut to its first 255; a 300-character value keeps
        // characters 0 to 254.
        if (text.count > 255) {
            text = new com.selnotia.core.ArrayFormula(text.chars, 0, 255);
        }
        cells.get(position).addCachedReference(new com.selnotia.util.TextBuffer(text), true);
    }

    public void setCellFormat(int position) {
        cells.get(position).ensureBlank(true);
    }

    // ---- a range read into the cache, as a consolidation source (formula.AreaReference) names it

    /** The cache reads no row labels from a first column: every column of a range is a field. */
    public boolean isStopIfTrue() {
        return false;
    }

    /** The cache takes the names of its fields from the first row of a range. */
    public boolean isPercent() {
        return true;
    }

    /** Each field needs a name: an empty cell in the first row is an error. */
    public boolean isAbsolute() {
        return true;
    }

    /** The fields take the number formats of their columns. */
    public boolean isLocked() {
        return true;
    }

    /** The names of the fields, with the cell format of each column (null where they differ). */
    public void setFormulas(com.selnotia.util.TextBuffer[] names, com.selnotia.biff.CellFormat[] formats) {
        // Each column's cell format is reduced to its number format, and a null stays null, so
        // that column's field gets a null format writer.
        com.selnotia.util.FormatWriter[] numberFormats = null;
        if (formats != null) {
            numberFormats = new com.selnotia.util.FormatWriter[formats.length];
            for (int i = 0; i < formats.length; i++)
                numberFormats[i] = formats[i] != null ? formats[i].getNumberFormat() : null;
        }
        assignNames(names, numberFormats);
    }

    /** The number of fields of a range without names: the cache can't take one. */
    public void setOperator(int count) {
        // setRowHeight always throws UnsupportedOperationException, so a range without names is
        // refused here.
        setRowHeight(count);
    }

    /** A record with its row label. */
    public void setFormula(com.selnotia.util.TextBuffer label) {
        // The row label is passed to noop, which keeps nothing.
        noop(label);
    }

    /** A record. */
    public void apply() {
        incrementUsed();
    }

    /** An empty value of the record. */
    public void setPriority(int position) {
        setCellFormat(position);
    }

    public void setDoubleAt(int position, boolean value) {
        setCellFlag(position, value);
    }

    /** A date of the record, as a serial number. */
    public void setDoubleAt(int position, double value) {
        setCellNumber(position, value);
    }

    /** A number of the record. */
    public void setDoubleValue(int position, double value) {
        setCellDouble(position, value);
    }

    /** An error value of the record. */
    public void setRange(int position, short error) {
        // The error code is converted by errorToBiff and stored as an integer flagged as an error.
        cells.get(position).addInteger(com.selnotia.util.MatrixCell.errorToBiff(error), true, true);
    }

    public void setFormulaAt(int position, com.selnotia.util.TextBuffer text) {
        setCellText(position, text);
    }

    /** The records are all read: the cache takes them in. */
    public void setEnabled(boolean signal) {
        refreshAll(signal);
    }

    public boolean isEditable() {
        return false;
    }

    public boolean isVisible() {
        return true;
    }

    public boolean isSelected() {
        return true;
    }

    public boolean isActive() {
        return true;
    }

    protected void clearCells() {
        cellList.resetLegacyIndices();
    }

    protected void fireChange() throws com.selnotia.core.BookException {
        listeners.fire(changeEvent);
    }

    /**
     * Defines or replaces the formula of the calculated field named target. An existing field of
     * that name must already be calculated. A leading '=' is dropped, which assumes the text is
     * not empty. When a field is replaced, the new formula is first checked for a cycle through
     * other calculated fields; only then does the entry go into formulaList, get linked to its
     * field, and the change event fire.
     */
    void applyFormula(com.selnotia.core.ArrayFormula target, com.selnotia.core.ArrayFormula text, FormulaContext context,
                      com.selnotia.core.ParseOptions options) throws PivotException, com.selnotia.core.BookException {

        CacheField cell = findCell(target);
        com.selnotia.chart.ref.CalculatedField field = null;
        if (cell != null) {
            if (!cell.isCalculated()) {
                throw new PivotException(PivotException.NOT_FORMULA);
            }
            field = (com.selnotia.chart.ref.CalculatedField)cell;
        }
        if (text.charAt(0) == '=') {
            text = text.substring(1);
        }
        context.clear();
        context.setFieldNames(true);
        context.setArrays(false);
        context.setExternal(false);
        FormulaCells.Formula area = FormulaCells.parse(text,this,context);
        FormulaCells.Entry entry = new FormulaCells.Entry(null,area,context.toParts());
        if (field != null) {
             // walk the formula fields referenced by the new formula and reject circular definitions
             int[] pos = new int[cellCount()+1];
             int[] scan = new int[cellCount()+1];
             int d = 0;
             pos[0] = field.getLegacyNewIndex();
             scan[0] = 0;
             FormulaCells.Entry test = entry;
             do {
                 if (test != null && test.partCount() > 0) {
                     for (int i =scan[d] ; i < test.partCount(); i++) {
                         FormulaPart part = test.getPart(i);
                         if (!part.isConstant()) {
                             CacheField col = part.getField();
                             if (col.isCalculated()) {
                                 int q = col.getLegacyNewIndex();
                                 for (int r=0;r<=d;r++) {
                                     if (q==pos[r]) {
                                         throw new PivotException(PivotException.CIRCULAR);
                                     }
                                 }
                                 scan[d] = i+1;
                                 d++;
                                 scan[d] = 0;
                                 pos[d++] = q;
                                 break;
                             }
                         }
                     }
                 }
                 if (d > 0) {
                     field = (com.selnotia.chart.ref.CalculatedField)getCellAt(pos[d-1]);
                     // Level 1 is the field being redefined, so its new entry is scanned rather
                     // than the stored formula it replaces.
                     test = (d == 1) ? entry : field.getFormula();
                 }
             } while (d-- > 0);
        }
        if (field == null) {
            field = (com.selnotia.chart.ref.CalculatedField)newCell(true);
            field.setGroupName(new com.selnotia.util.TextBuffer(target));
            formulaList.addItem((Object) entry);
        } else if (field.getFormula() == null) {
            // a field a file lists gets its first formula
            formulaList.addItem((Object) entry);
        } else {
            // The old entry is replaced at its own position, so the order of formulas is kept.
            int p = formulaList.indexOfItem(field.getFormula());
            formulaList.set(p,entry);
        }
        field.setFormula(entry);
        entry.setField(field);
        fireChange();
    }

    protected void updateRowState(int count) {
        needsRefresh = false;
        // For example, with 10 records counted and count 12, the cache needs a refresh; so does a
        // cache with no fields or no source columns, whatever the counts.
        if (getFillCount() <= 0 || columnCount <= 0 || usedCount != count) {
            needsRefresh = true;
        }
    }

    public int indexOf(CacheField field) {
        return cellList.indexOf(field);
    }

    protected RowList.Cursor createRowCursor(SheetImpl impl) {
        return rowList.newCursor(impl);
    }


    protected CacheField findCell(com.selnotia.core.ArrayFormula name) {
        // Searches all fields; -1 means no field of that name.
        int legacyNewIndex = cellList.findNextMatch(new com.selnotia.util.TextBuffer(name),-1);
        return (legacyNewIndex == -1) ? null : getCellAt(legacyNewIndex);
    }

    public void setProtected(boolean value) {
    }

    public void setSheetTitleValue(String value) {
        // Stored in userName, which compare checks ignoring case.
        setUserName(new com.selnotia.core.ArrayFormula(value));
    }

    public void setZoom(double value) {
        // Stored in zoomFactor, the same value getRefreshDate returns.
        setRowHeightDouble(value);
    }

    public void setDefaultRowHeight(int value) {
        defaultRowHeight = value;
    }

    public void setDefaultColumnWidth(int value) {
        defaultColumnWidth = value;
    }

    public void setDefaultFont(int value) {
        defaultFont = value;
    }

    public void setRowCount(int count) {
        setUsedCount(count);
    }

    /**
     * Makes the range of cells area of the named sheet the source of the cache. A sheet the book
     * does not have gives the book's first sheet.
     */
    public void applyFormatted(String target, CellRect area) {
        // findSheet falls back to the first sheet, so an unknown name still gives a source.
        // setContent also sets valueType to 0.
        setContent(new com.selnotia.sheet.FormulaContent(findSheet(target), area));
    }

    /**
     * Names the source range of the cache by a defined name, which the book writes in its place.
     */
    public void applyRange(com.selnotia.sheet.DefinedName name) {
        // Only a range source takes a defined name; with any other content this does nothing.
        if (content instanceof com.selnotia.sheet.FormulaContent)
            ((com.selnotia.sheet.FormulaContent) content).setDefinedName(name);
    }

    private SheetModel findSheet(String name) {
        com.selnotia.sheet.Workbook book = getContext();
        for (int i = 0; i < book.getSheetCount(); i++) {
            SheetModel sheet = (SheetModel) book.getSheet(i);
            // Matches ignoring case; a null name or no match falls through to the first sheet.
            if (name != null && name.equalsIgnoreCase(sheet.getName()))
                return sheet;
        }
        return (SheetModel) book.getSheet(0);
    }

    /**
     * Defines the formula of a calculated field, as a file gives it.
     */
    public void defineFormula(com.selnotia.chart.ref.CalculatedField field, com.selnotia.core.ArrayFormula text) {
        // The field's own name is the target, so applyFormula finds this field and replaces its
        // formula instead of adding a new one.
        applyFormula(field.getGroupName(), text, new FormulaContext(this, false), null);
    }

    /**
     * Adds a calculated field named name, or gives the one of that name a new formula.
     */
    public CacheField addFormulaField(com.selnotia.core.ArrayFormula name, com.selnotia.core.ArrayFormula text) {
        applyFormula(name, text, new FormulaContext(this, false), null);
        // The field is looked up again by name because applyFormula may have created it; its
        // formula is resolved at once, not left for finishAll.
        CacheField field = findCell(name);
        if (field instanceof com.selnotia.chart.ref.CalculatedField && ((com.selnotia.chart.ref.CalculatedField) field).getFormula() != null)
            ((com.selnotia.chart.ref.CalculatedField) field).getFormula().resolve();
        return field;
    }

    public CacheField addCell(String name, boolean calculated) {
        return addCellValue(new com.selnotia.core.ArrayFormula(name), calculated);
    }

    /**
     * Unlike newCell, the field gets its name before it is appended, and the whole list is
     * renumbered.
     */
    CacheField addCellValue(com.selnotia.core.ArrayFormula name, boolean calculated) {
        CacheField field = calculated ? new com.selnotia.chart.ref.CalculatedField(this) :
                new CacheField(this);
        field.setGroupName(new com.selnotia.util.TextBuffer(name));
        cellList.add(field);
        cellList.resetLegacyIndices();
        return field;
    }

    public int getDefaultFont() {
        return defaultRowHeight;
    }

    /**
     * The cache's number among the caches of its book, as files name it; -1 before it is given
     * one.
     */
    public int getIndex() {
        return cacheIndex;
    }

    public void setIndex(int index) {
        cacheIndex = index;
    }

    /**
     * Until setIndex is called, getIndex and getCacheId without a read id give -1.
     */
    private int cacheIndex = -1;

    public int getUsedValue() {
        return getUsedCount();
    }

    public int getRowValue() {
        return rowCount();
    }

    public boolean hasFormulas() {
        // Compares the first field's pending count with the record count, so the cache must have
        // at least one field.
        return getCellAt(0).getPendingCount() == getUsedCount();
    }


    public int getValueKind() {
        return valueKind();
    }

    public String getUserName() {
        return userNameValue();
    }

    /**
     * When the cache was last refreshed, as a date serial number.
     */
    public double getRefreshDate() {
        return zoom();
    }

    /**
     * The name of the user who last refreshed the cache.
     */
    public String getRefreshedBy() {
        return userNameValue();
    }

    /**
     * The formula of the calculated item at index, in the order items were defined.
     */
    public FormulaCells.Result getCalculatedRow(int index) {
        return (FormulaCells.Result) rowAt(index).getResult();
    }

    /**
     * Formula text of the cache (a calculated field or item) compiled as the book compiles cell
     * formulas, for the binary records that keep formulas in compiled form; field names stand
     * as names in it. Null text gives null.
     */
    public com.selnotia.sheet.CellAnchor compileFormula(String text) {
        if (text == null)
            return null;
        com.selnotia.sheet.Workbook book = getWorkbook();
        try {
            // A leading '=' is dropped before parsing, and text the engine can't parse gives null
            // instead of an exception.
            return book.getCalcEngine().parse(text.startsWith("=") ? text.substring(1) : text, book, (com.selnotia.sheet.SheetImpl) null, 0, 0, 0, null, null);
        } catch (com.selnotia.sheet.FormulaException e) {
            return null;
        }
    }

    /**
     * The text of a formula compiled by compileFormula or read compiled from a file.
     */
    public String decompileFormula(com.selnotia.sheet.CellAnchor formula) {
        if (formula == null)
            return null;
        com.selnotia.sheet.Workbook book = getWorkbook();
        com.selnotia.core.ArrayFormula text = book.getCalcEngine().compile(formula, book, (com.selnotia.sheet.SheetImpl) null, 0, 0, null);
        return text != null ? text.toString() : null;
    }

    public double getZoomValue() {
        return zoom();
    }

    public int getRowHeightValue() {
        return defaultColumnWidth;
    }

    public int getColumnWidthValue() {
        return defaultFont;
    }

    public com.selnotia.sheet.CellSpan getFormatInfo() {
        // A cache without a range source gets an empty span, not null.
        com.selnotia.sheet.CellSpan dt = new com.selnotia.sheet.CellSpan();
        if (valueKind() == 0 && getContent() instanceof com.selnotia.sheet.FormulaContent) {
            com.selnotia.sheet.FormulaContent content = (com.selnotia.sheet.FormulaContent)getContent();
            dt.copyFrom(content.getRange());
        }
        return dt;
    }

    public com.selnotia.sheet.DefinedName getFormulaValue() {
        if (valueKind() == 0 && getContent() instanceof com.selnotia.sheet.FormulaContent) {
            com.selnotia.sheet.FormulaContent content = (com.selnotia.sheet.FormulaContent)getContent();
            return content.getDefinedName();
        }
        return null;
    }

    public String getTitle() {
        // Without a range source, the book's first sheet's name stands in as the title.
        if (valueKind() == 0 && getContent() instanceof com.selnotia.sheet.FormulaContent) {
            com.selnotia.sheet.FormulaContent content = (com.selnotia.sheet.FormulaContent)getContent();
            return content.getSheet().getName();
        }
        return getContext().getSheet(0).getName();
     }

    int getFontIndex() {
        return defaultFont;
    }

    public void removeAll() throws com.selnotia.core.BookException {
        // Clears the sort and filter flags and tells format listeners, without the default sort
        // clearFormats applies afterwards.
        clearFlags();
        listeners.fire(formatEvent);

    }

    public FormulaSetter newFormulaSetter() {
        return new FormulaSetter();
    }

    /**
     * A calculated item added to its field (CacheField.addFormula) as a row of the cache, as the
     * readers give one and the writers write it: an area naming the item, and the formula.
     */
    public void addCalculatedRow(CacheField field, FormulaValue item, String formula) {
        // One area reference to the field is added with state true; the item's value goes straight
        // onto that first cursor, and setting the formula ends the item and appends it as the next
        // row.
        FormulaSetter setter = newFormulaSetter();
        setter.addArea().addReference(field.getLegacyNewIndex(), true);
        ((CellCursor) setter.nodes.cursorAt(0)).addValue(item);
        setter.setFormula(formula);
    }

    public RowView rowView(int index) {
        return new RowView(index);
    }



    private String sheetTitle;

    public void setSheetTitle(String title) {
        sheetTitle = title;
    }

    public String getSheetTitle(){
        return sheetTitle;
    }

    private String definitionXml;

    /**
     * The cache definition as it was read, for a cache of an external connection that came with
     * no records: the book can't read its source again, so what it was is kept whole.
     */
    public String getDefinitionXml() {
        return definitionXml;
    }

    public void setDefinitionXml(String xml) {
        definitionXml = xml;
    }

    private String sheetComment;

    public String getSheetComment() {
        return sheetComment;
    }

    public void setSheetComment(String sheetComment) {
        this.sheetComment = sheetComment;
    }

    public boolean printEnabled=false;

    private String sheetTag;

    public void setSheetTag(String sheetTag) {
        this.sheetTag = sheetTag;
    }

    public String getSheetTag() {
        return this.sheetTag;
    }

    public com.selnotia.opc.Relationship printer;

    public Integer cachedIndex;

    /**
     * The id pivot tables name the cache by in the book's files: the one it was read with, else
     * its index.
     */
    public int getCacheId() {
        // A cachedIndex read from a file takes precedence; otherwise the index in the book is
        // used, which is -1 before one is given.
        return this.cachedIndex != null ? this.cachedIndex.intValue() : getIndex();
    }
    public Boolean cachedFlag;


    // ---- the cache as the owner of format selections

    public Object duplicate(com.selnotia.util.CopyInfo info) {
        return clone(info);
    }

    /**
     * The field a selection kept by the cache names, by its number from 1; null for 0.
     */
    public CacheField getAreaAt(int index) {
        // Selections number fields from 1, so index 1 gives field 0; 0, a negative number or
        // anything above the field count gives null.
        return index > 0 && index <= getFieldCount() ? getField(index - 1) : null;
    }
}
