package com.selnotia.pivot;

import com.selnotia.biff.CellFormat;
import com.selnotia.biff.CopyContext;
import com.selnotia.chart.ref.AbstractDrawingObject;
import com.selnotia.chart.ref.CacheField;
import com.selnotia.chart.ref.CellGroupLayout;
import com.selnotia.chart.ref.ChartSeriesValue;
import com.selnotia.chart.ref.FormulaTokenList;
import com.selnotia.chart.ref.FormulaValue;
import com.selnotia.chart.ref.PivotFieldRange;
import com.selnotia.chart.ref.PivotResourceNames;
import com.selnotia.chart.ref.SeriesSource;
import com.selnotia.core.ArrayFormula;
import com.selnotia.core.BookException;
import com.selnotia.sheet.Cell;
import com.selnotia.sheet.CellRect;
import com.selnotia.sheet.CloneSource;
import com.selnotia.sheet.MergedRange;
import com.selnotia.sheet.RangeArea2;
import com.selnotia.sheet.SheetModel;
import com.selnotia.sheet.Workbook;
import com.selnotia.sheet.pivot.FormatSource;
import com.selnotia.sheet.pivot.ItemSet;
import com.selnotia.sheet.pivot.PivotArea;
import com.selnotia.sheet.pivot.PivotGroup;
import com.selnotia.sheet.pivot.SortRule;
import com.selnotia.util.AbstractCopyable;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;
import com.selnotia.util.NestedArray;
import com.selnotia.util.TextBuffer;

/**
 * A pivot table on a sheet: its fields, one for each field of its cache, laid out in a row area,
 * a column area, a page area and a data area, and the totals of the cache's records by the items
 * of the row and column fields. A recalculation builds the lines of both axes from the records,
 * totals the data items at each crossing and writes the table into the cells of its sheet.
 */
public class SheetImpl extends AbstractCopyable implements PendingCommit.CommitAction, SheetData.SheetListener, com.selnotia.biff.pivot.PivotTable, com.selnotia.sheet.pivot.PivotTable, com.selnotia.chart.ref.RefTarget, com.selnotia.chart.ref.renderer {
    private final Workbook book;
    private final SheetModel sheet;
    private SheetData cache;
    private final AbstractDrawingObject.DrawingList fields = new AbstractDrawingObject.DrawingList();
    private final PivotArea rowArea;
    private final PivotArea columnArea;
    private final CellGroupLayout pageArea;
    private final ItemSet dataItems;
    private final CalcContext calc;
    private final IndexTracker tracker = new IndexTracker();
    private transient SheetWrapper wrapper;
    private CacheOwner cacheOwner;

    /** The table's cells: the anchor cell is the top left one. */
    private final CellRect location = new CellRect(0, 0, 0, 0);
    /** The cells written by the last recalculation, cleared before the next one. */
    private final CellRect written = new CellRect(-1, -1, -1, -1);
    private int dataRow;
    private int dataColumn;

    private TextBuffer name = new TextBuffer();
    private String dataCaption;
    private String grandTotalCaption;
    private String errorCaption;
    private String missingCaption;
    private String rowHeaderCaption;
    private String colHeaderCaption;
    private String styleName;
    private boolean showError;
    private boolean showMissing = true;
    private boolean rowGrandTotals = true;
    private boolean colGrandTotals = true;
    private boolean dataOnRows;
    private boolean compact = true;
    private boolean compactData = true;
    private boolean outline;
    private boolean outlineData;
    private boolean showHeaders = true;
    private boolean gridDropZones;
    private boolean showDrill = true;
    private boolean outlineBorders;
    private int groupRows;
    private int groupColumns;
    private boolean groupRowMajor;
    private boolean preserveFormatting = true;
    private boolean legacyNaming;
    private boolean showingAll;
    private SortRule.Kind compactRule = SortRule.Kind.ALL;
    private int compatibilityLevel;
    private transient AbstractDrawingObject selected;
    private transient FormatSource formatSource;

    private boolean dirty = true;
    private boolean reload;
    private boolean hasRecords;
    private boolean modified;
    private boolean saved;
    private boolean editing;
    private boolean locked;
    private int updateDepth;

    /**
     * The values of one cache record, by cache field index.
     */
    public static class Record extends NestedArray {
        public Record() {
            super(FormulaValue.class);
        }

        public FormulaValue getValue(int field) {
            return field < size() ? (FormulaValue) getAt(field) : null;
        }

        public void set(int field, FormulaValue value) {
            putAt(field, value);
        }
    }

    /**
     * The automatic format the table was given.
     */
    public static class IndexTracker {
        private short autoFormatId = -1;

        public short getAutoFormatId() {
            return this.autoFormatId;
        }

        public void setAutoFormatId(short id) {
            this.autoFormatId = id;
        }
    }

    /**
     * The table as its callers see it.
     */
    public class SheetWrapper implements PivotHandle {
        public SheetImpl getImpl() {
            return SheetImpl.this;
        }

        @Override
        public SheetModel getSheetModel() {
            return sheet;
        }

        public void release(boolean deleting) {
            if (deleting && cache != null)
                cache.getEventDispatcher().removeListener(SheetImpl.this);
            if (deleting && sheet != null)
                sheet.removePivotSheet(SheetImpl.this);
        }

        public void refresh() throws BookException {
            beginCalc();
            try {
                flushSelection();
                perform();
            } finally {
                endCalc();
            }
        }

        /**
         * Type 1 is the row area, 2 the column area, 3 the page area and 4 the data area.
         */
        public PivotFieldRange getArea(Area area) {
            PivotPane pane = paneOf(area.getType());
            return pane != null ? pane.getHandle() : null;
        }

        public SeriesSource getField(String fieldName) {
            beginCalc();
            try {
                int index = findField(new ArrayFormula(fieldName));
                return index < 0 ? null : getField(index);
            } finally {
                endCalc();
            }
        }

        public SeriesSource getField(int index) {
            beginCalc();
            try {
                return SheetImpl.this.getField(index).getLockedView();
            } finally {
                endCalc();
            }
        }

        public int getFieldCount() {
            return SheetImpl.this.getFieldCount();
        }

        public void addCalcField(String fieldName, String formula) throws BookException {
            beginCalc();
            try {
                SheetImpl.this.addCalcField(fieldName, formula);
                perform();
            } finally {
                endCalc();
            }
        }

        public CellRect getLocation() {
            return new CellRect(location.getRow1(), location.getCol1(), location.getRow2(), location.getCol2());
        }

        public String getRangeRef() {
            return "$" + columnName(location.getCol1()) + "$" + (location.getRow1() + 1) + ":$" + columnName(location.getCol2()) + "$" + (location.getRow2() + 1);
        }
    }

    public SheetImpl(Workbook book, SheetModel sheet) {
        this.book = book;
        this.sheet = sheet;
        this.rowArea = new PivotArea(this, true);
        this.columnArea = new PivotArea(this, false);
        this.pageArea = new CellGroupLayout(this);
        this.dataItems = new ItemSet(this);
        this.calc = new CalcContext(this);
        // The sheet's formulas (GETPIVOTDATA) find the table through the sheet.
        if (sheet != null)
            sheet.addPivotTable(this);
    }

    @Override
    public Copyable2 newInstance(CopyInfo copyInfo) {
        SheetModel target = this.sheet;
        // the table of a copied sheet lies on the copy (the sheet standing for its own in the copy)
        if (copyInfo instanceof CloneSource && ((CloneSource) copyInfo).map(this.sheet) instanceof SheetModel)
            target = (SheetModel) ((CloneSource) copyInfo).map(this.sheet);
        return new SheetImpl(target.getBook(), target);
    }

    @Override
    public void copyFrom(Constraint source, CopyInfo copyInfo) {
        SheetImpl other = (SheetImpl) source;
        setCache(other.cache);
        this.location.copyFrom(other.location);
        this.name = new TextBuffer(other.name);
        this.dataCaption = other.dataCaption;
        this.grandTotalCaption = other.grandTotalCaption;
        this.errorCaption = other.errorCaption;
        this.missingCaption = other.missingCaption;
        this.rowHeaderCaption = other.rowHeaderCaption;
        this.colHeaderCaption = other.colHeaderCaption;
        this.styleName = other.styleName;
        this.showError = other.showError;
        this.showMissing = other.showMissing;
        this.rowGrandTotals = other.rowGrandTotals;
        this.colGrandTotals = other.colGrandTotals;
        this.dataOnRows = other.dataOnRows;
        this.compact = other.compact;
        this.compactData = other.compactData;
        this.outline = other.outline;
        this.outlineData = other.outlineData;
        this.showHeaders = other.showHeaders;
        this.gridDropZones = other.gridDropZones;
        this.showDrill = other.showDrill;
        this.outlineBorders = other.outlineBorders;
        syncFields();
        // The fields take their places in the copy's areas in the source's order.
        copyPane(other.rowArea, this.rowArea);
        copyPane(other.columnArea, this.columnArea);
        copyPane(other.pageArea, this.pageArea);
        for (int i = 0; i < other.dataItems.size(); i++) {
            ChartSeriesValue item = other.dataItems.getDataItem(i);
            int index = item.getOwnerTable().getFieldIndex();
            if (index >= 0 && index < getFieldCount())
                this.dataItems.addDataField(getField(index), item);
        }
        this.dirty = true;
    }

    private void copyPane(PivotPane from, PivotPane to) {
        for (int i = 0; i < from.size(); i++) {
            AbstractDrawingObject slot = from.componentAt(i);
            try {
                if (slot.isDataSlot())
                    to.add(this.dataItems.getEntry());
                else if (slot instanceof FormulaTokenList && ((FormulaTokenList) slot).getFieldIndex() < getFieldCount())
                    to.insert(null, getField(((FormulaTokenList) slot).getFieldIndex()), -1, false);
            } catch (BookException e) {
            }
        }
    }

    /**
     * Takes over the layout and settings of another table, as a table moved to another sheet
     * does.
     */
    public void copy(SheetImpl source, CloneSource context) {
        copyFrom(source, context);
    }

    /**
     * A copy of the table for the copy operation.
     */
    public SheetImpl clone(CloneSource context) {
        SheetImpl copy = (SheetImpl) newInstance(context);
        copy.copyFrom(this, context);
        return copy;
    }

    public static SheetImpl fromHandle(PivotHandle handle) {
        return handle != null ? ((SheetWrapper) handle).getImpl() : null;
    }

    /**
     * The table a merged range of a sheet belongs to, or null.
     */
    public static SheetImpl fromRange(MergedRange range) {
        return range != null && range.getEntry() instanceof SheetImpl ? (SheetImpl) range.getEntry() : null;
    }

    /** The cells the table covers on its sheet. */
    public CellRect getRange() {
        return getLocation();
    }

    public PivotHandle getRenderState() {
        if (this.wrapper == null)
            this.wrapper = new SheetWrapper();
        return this.wrapper;
    }

    public CalcContext getCalc() {
        return this.calc;
    }

    // ---- owner

    public Workbook getBook() {
        return this.book;
    }

    public SheetModel getDataLayer() {
        return this.sheet;
    }

    /**
     * The locale and caches used to format and compare the table's texts.
     */
    public CacheOwner getCacheOwner() {
        if (this.cacheOwner == null)
            this.cacheOwner = this.cache != null ? this.cache.getCacheOwner() : new CacheOwner();
        return this.cacheOwner;
    }

    public java.util.Locale getLocale() {
        return getCacheOwner().getLocale();
    }

    public SheetData getCache() {
        return this.cache;
    }

    public void setCache(SheetData data) {
        if (this.cache != null && this.cache != data)
            this.cache.getEventDispatcher().removeListener(this);
        this.cache = data;
        this.cacheOwner = null;
        if (data != null)
            data.getEventDispatcher().addListener(this);
        this.dirty = true;
    }

    public IndexTracker newCursor() {
        return this.tracker;
    }

    // ---- fields

    /**
     * Makes sure the table has a field for every field of its cache, in the cache's order.
     */
    protected void syncFields() {
        if (this.cache == null)
            return;
        int count = this.cache.getFieldCount();
        for (int i = 0; i < count; i++) {
            CacheField cacheField = this.cache.getField(i);
            FormulaTokenList field = i < this.fields.size() ? (FormulaTokenList) this.fields.get(i) : null;
            if (field == null || field.getBifStorage() != cacheField) {
                FormulaTokenList found = getFieldFor(cacheField);
                if (found == null)
                    found = new FormulaTokenList(this, cacheField);
                else
                    this.fields.removeElement(found);
                this.fields.insertAt(found, i);
            }
        }
        while (this.fields.size() > count) {
            FormulaTokenList field = (FormulaTokenList) this.fields.get(this.fields.size() - 1);
            // A field of the former cache (the source was changed) hands its place in the areas
            // to the field of the same name in the new one.
            FormulaTokenList heir = heirOf(field, count);
            try {
                if (heir != null && field.getParent() != null && heir.getParent() == null)
                    field.getParent().insert(null, heir, field.getParent().indexOf(field), false);
                for (int i = this.dataItems.size(); --i >= 0;) {
                    ChartSeriesValue item = this.dataItems.getDataItem(i);
                    if (item.getOwnerTable() != field)
                        continue;
                    if (heir != null) {
                        ChartSeriesValue next = new ChartSeriesValue(heir);
                        next.copySettings(item);
                        this.dataItems.insert(null, next, i, false);
                    }
                    this.dataItems.remove(item, false);
                }
            } catch (BookException e) {
            }
            if (field.getParent() != null) {
                try {
                    field.getParent().remove(field, false);
                } catch (BookException e) {
                }
            }
            this.fields.removeRange(this.fields.size() - 1, 1);
        }
        for (int i = 0; i < this.fields.size(); i++)
            ((FormulaTokenList) this.fields.get(i)).setFieldIndex(i);
    }

    /** The field among the first count (those of the cache) named as field is, or null. */
    private FormulaTokenList heirOf(FormulaTokenList field, int count) {
        TextBuffer name = field.getProperties();
        for (int i = 0; name != null && i < count; i++) {
            TextBuffer other = ((FormulaTokenList) this.fields.get(i)).getProperties();
            if (other != null && other.compareWith(getCacheOwner(), name, true) == 0)
                return (FormulaTokenList) this.fields.get(i);
        }
        return null;
    }

    public int getFieldCount() {
        syncFields();
        return this.fields.size();
    }

    public FormulaTokenList getField(int index) {
        syncFields();
        return (FormulaTokenList) this.fields.get(index);
    }

    /**
     * The field that shows the given cache field, or null.
     */
    public FormulaTokenList getFieldFor(CacheField cacheField) {
        for (int i = 0; i < this.fields.size(); i++) {
            FormulaTokenList field = (FormulaTokenList) this.fields.get(i);
            if (field.getBifStorage() == cacheField)
                return field;
        }
        return null;
    }

    /**
     * The index of the field with the given name, or -1.
     */
    public int findField(ArrayFormula text) {
        int count = getFieldCount();
        for (int i = 0; i < count; i++) {
            TextBuffer fieldName = getField(i).getProperties();
            if (fieldName != null && fieldName.compareWith(getCacheOwner(), text, true) == 0)
                return i;
        }
        return -1;
    }

    /**
     * The field or the data item that shows the given name, or null; names are compared as the
     * table's texts compare.
     */
    public AbstractDrawingObject findObject(ArrayFormula name) {
        if (name == null)
            return null;
        int count = getFieldCount();
        for (int i = 0; i < count; i++) {
            TextBuffer fieldName = getField(i).getProperties();
            if (fieldName != null && fieldName.compareWith(getCacheOwner(), name, true) == 0)
                return getField(i);
        }
        for (int i = 0; i < this.dataItems.size(); i++) {
            ChartSeriesValue item = this.dataItems.getDataItem(i);
            TextBuffer itemName = item.getProperties();
            if (itemName != null && itemName.compareWith(getCacheOwner(), name, true) == 0)
                return item;
        }
        return null;
    }

    /**
     * Whether a cache field shows in more than one place of the layout.
     */
    public boolean hasDuplicateFields() {
        for (int i = 0; i < this.dataItems.size(); i++) {
            FormulaTokenList field = this.dataItems.getDataItem(i).getOwnerTable();
            if (field.getParent() != null && field.getParent() != this.dataItems)
                return true;
        }
        return false;
    }

    /**
     * Adds to a field of the table a calculated item: a new item of its cache field whose totals
     * the formula works out from the totals of the field's other items.
     */
    public void addCalcItem(FormulaTokenList field, String name, String formula) throws BookException {
        if (this.cache == null)
            throw new PivotException(PivotException.NO_SOURCE);
        if (formula == null || formula.length() == 0)
            throw new PivotException(PivotException.EMPTY_VALUE);
        field.getBifStorage().addFormula(name != null ? new TextBuffer(name) : null, new ArrayFormula(formula));
        this.reload = true;
        syncFields();
        markAllDirty();
    }

    // ---- formats of the table, as its API sets them

    /** The cache of the table, as the readers call it. */
    public SheetData getWorkSheet() {
        return this.cache;
    }

    private String savedXml;

    /**
     * The table definition as it was read, for a table over a cache of an external connection
     * that came with no records (SheetData.getDefinitionXml): kept whole, as the book can't lay
     * the table out again.
     */
    public String getSavedName() {
        return this.savedXml;
    }

    public void setSavedName(String xml) {
        this.savedXml = xml;
    }

    /** The sheet the table is on, whose book keeps the styles and formats the table is drawn with. */
    public SheetModel getOwner() {
        return getDataLayer();
    }

    /**
     * Sets the format a part of the table is drawn with (selection: the part, in the order of
     * TableStyleType: the whole table, the header row, ...): the part's format in the book's custom
     * table style the table is drawn with. A table without a style of the book's gets a new pivot
     * style, named after the table.
     */
    public void setFormat(com.selnotia.sheet.TableStyleEntry format, int selection) throws BookException {
        com.selnotia.enums.TableStyleType[] parts = com.selnotia.enums.TableStyleType.values();
        if (format == null)
            throw new PivotException(PivotException.NULL_ARGUMENT);
        if (selection < 0 || selection >= parts.length)
            throw new PivotException(PivotException.INVALID_INDEX);
        java.util.HashMap<String, com.selnotia.sheet.TableStyle> styles = getDataLayer().getBook().dataMap;
        String name = this.styleName;
        com.selnotia.sheet.TableStyle style = name != null ? styles.get(name) : null;
        if (style == null) {
            if (name == null)
                name = getName().toString() + " Style";
            style = new com.selnotia.sheet.TableStyle();
            style.setStyleName(name);
            styles.put(name, style);
            setStyle(new ArrayFormula(name));
        }
        style.setFormat(parts[selection], format);
        markAllDirty();
    }

    /**
     * Adds a conditional format to the data of the table: the rule of format over the cells of
     * the data item at dataField (all data items for -1), evaluated over what scope says (the
     * order of PivotScope: the selected cells, the data of the area, the field). The format goes
     * on the sheet's cells of that data, and with the table into its file.
     */
    public void addConditionalFormat(com.selnotia.sheet.ConditionalFormat format, int dataField, int scope) throws BookException {
        if (format == null)
            throw new PivotException(PivotException.NULL_ARGUMENT);
        if (dataField >= this.dataItems.size())
            throw new PivotException(PivotException.INVALID_INDEX);
        com.selnotia.enums.PivotScope[] scopes = com.selnotia.enums.PivotScope.values();
        com.selnotia.pivot.PivotArea area = newBuilder();
        area.setType((byte) 1);
        area.setDataOnly(true);
        area.setOutline(true);
        if (dataField >= 0)
            area.addReference(-2, false).addValue(dataField);
        addBlock(format, area);
        PivotFormatRule rule = getFormatAt(getFormatCount() - 1).getRule();
        int priority = 0;
        for (int i = 0; i < getFormatCount(); i++)
            if (getFormatAt(i).isConditional())
                priority = Math.max(priority, getFormatAt(i).priority);
        rule.priority = priority + 1;
        rule.scope = scopes[Math.max(0, Math.min(scope, scopes.length - 1))];
        java.util.List<RangeArea2> cells = dataCells(dataField);
        if (!cells.isEmpty())
            getDataLayer().addConditionalFormats(new com.selnotia.sheet.ConditionalFormat[] {format}, cells.toArray(new RangeArea2[cells.size()]));
    }

    /**
     * The cells of the table that show the totals of the data item at dataField (of every data
     * item for -1), as runs along the rows, from the table's last layout.
     */
    private java.util.List<RangeArea2> dataCells(int dataField) {
        java.util.List<RangeArea2> runs = new java.util.ArrayList<RangeArea2>();
        if (this.dataItems.size() == 0)
            return runs;
        java.util.ArrayList<PivotGroup> rows = visibleGroups(this.rowArea);
        java.util.ArrayList<PivotGroup> cols = visibleGroups(this.columnArea);
        int rowCount = Math.max(rows.size(), 1);
        int colCount = Math.max(cols.size(), 1);
        for (int r = 0; r < rowCount; r++) {
            PivotGroup rowGroup = r < rows.size() ? rows.get(r) : null;
            int start = -1;
            for (int c = 0; c <= colCount; c++) {
                boolean in = false;
                if (c < colCount) {
                    PivotGroup colGroup = c < cols.size() ? cols.get(c) : null;
                    int data = 0;
                    if (rowGroup != null && rowGroup.hasDataSlot())
                        data = rowGroup.getDataIndex();
                    else if (colGroup != null && colGroup.hasDataSlot())
                        data = colGroup.getDataIndex();
                    boolean blank = rowGroup != null && rowGroup.isBlankLine() || colGroup != null && colGroup.isBlankLine();
                    in = !blank && (dataField < 0 || data == dataField);
                }
                if (in && start < 0)
                    start = c;
                else if (!in && start >= 0) {
                    runs.add(new CellRect(this.dataRow + r, this.dataColumn + start, this.dataRow + r, this.dataColumn + c - 1));
                    start = -1;
                }
            }
        }
        return runs;
    }

    /**
     * Adds a field whose values are worked out from the other fields of each record by a formula.
     */
    public void addCalcField(String fieldName, String formula) throws BookException {
        if (this.cache == null)
            throw new PivotException(PivotException.NO_SOURCE);
        this.cache.addFormulaField(new ArrayFormula(fieldName), new ArrayFormula(formula));
        this.reload = true;
        syncFields();
        markAllDirty();
    }

    // ---- areas

    public PivotArea getRowArea() {
        return this.rowArea;
    }

    public PivotArea getColumnArea() {
        return this.columnArea;
    }

    public CellGroupLayout getPageArea() {
        return this.pageArea;
    }

    public ItemSet getDataItems() {
        return this.dataItems;
    }

    /**
     * The data slot, which places the data items among the fields of the row or column area.
     */
    public ItemSet.Entry getDataEntry() {
        return this.dataItems.getEntry();
    }

    /**
     * The area that holds the data slot, or null.
     */
    public PivotArea getDataArea() {
        PivotPane area = getDataEntry().getParent();
        return area instanceof PivotArea ? (PivotArea) area : null;
    }

    /**
     * The area with the given kind: 1 row, 2 column, 3 page, 4 data.
     */
    public PivotPane paneOf(int type) {
        switch (type) {
            case 1:
                return this.rowArea;
            case 2:
                return this.columnArea;
            case 3:
                return this.pageArea;
            case 4:
                return this.dataItems;
            default:
                return null;
        }
    }

    /**
     * The area with the given label kind, as areas name themselves.
     */
    public PivotPane findRow(int kind) {
        PivotPane[] panes = {this.rowArea, this.columnArea, this.pageArea, this.dataItems};
        for (int i = 0; i < panes.length; i++)
            if (panes[i].getKind() == kind)
                return panes[i];
        return null;
    }

    /**
     * Puts the data slot in the row or column area when the table has more than one data item,
     * and takes it out when it has one or none.
     */
    protected void placeDataSlot() throws BookException {
        ItemSet.Entry entry = getDataEntry();
        PivotPane area = entry.getParent();
        if (this.dataItems.size() > 1) {
            PivotArea wanted = this.dataOnRows ? this.rowArea : this.columnArea;
            if (area == null)
                wanted.insert(null, entry, -1, false);
        } else if (area != null) {
            area.remove(entry, false);
        }
    }

    // ---- state

    public void beginCalc() {
        this.updateDepth++;
    }

    public void endCalc() {
        if (this.updateDepth > 0)
            this.updateDepth--;
    }

    public boolean isEditing() {
        return this.editing;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void invalidate() {
        this.dirty = true;
    }

    public void markAllDirty() {
        this.dirty = true;
        this.rowArea.reset();
        this.columnArea.reset();
    }

    /**
     * Reloads the cache from its source on the next recalculation.
     */
    public void flushSelection() {
        this.reload = true;
        this.dirty = true;
    }

    public boolean isSaved() {
        return this.saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public boolean isModified() {
        return this.modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public boolean hasRecords() {
        return this.hasRecords;
    }

    public void setHasRecords(boolean hasRecords) {
        this.hasRecords = hasRecords;
    }

    public void onSheetChange(SheetData sheet) {
        this.reload = false;
        markAllDirty();
    }

    public void onSheetUpdate(SheetData sheet) {
        this.dirty = true;
    }

    public void onSheetEvent() {
        this.dirty = true;
    }

    public void onCellChange(CacheField field) {
        this.dirty = true;
    }

    public void onCellUpdate(CacheField field) {
        this.dirty = true;
    }

    public void onCellRemove(CacheField field) {
        syncFields();
        this.dirty = true;
    }

    // ---- location

    public CellRect getLocation() {
        return this.location;
    }

    public CellRect getRangeFlags() {
        return this.location;
    }

    /**
     * Places the table: the anchor is the top left cell, the rest follows from the layout.
     */
    public void setRange(int row1, int col1, int row2, int col2) {
        this.location.set(row1, col1, Math.max(row1, row2), Math.max(col1, col2));
        this.dirty = true;
    }

    /**
     * Forgets the computed layout; the next recalculation lays the table out from its anchor.
     */
    public void rebuildRange() {
        this.location.set(this.location.getRow1(), this.location.getCol1(), this.location.getRow1(), this.location.getCol1());
        markAllDirty();
    }

    public int getDataRow() {
        return this.dataRow;
    }

    public int getDataColumn() {
        return this.dataColumn;
    }

    /**
     * Whether the cell lies in the table or in its page fields.
     */
    public boolean hasRangeAt(int row, int col) {
        return this.location.contains(row, col) || this.pageArea.getVisibleRect().contains(row, col);
    }

    public boolean contains(RangeArea2 area) {
        return this.location.covers(area.getFirstRow(), area.getFirstCol(), area.getLastRow(), area.getLastCol());
    }

    // ---- recalculation

    /**
     * Recalculates the table and writes it into its sheet.
     */
    public void perform() throws BookException {
        if (this.cache == null)
            return;
        if (this.reload || this.cache.getRecordCount() == 0 && this.cache.getContent() != null) {
            this.reload = false;
            this.cache.loadFormulas();
            this.cache.refreshAll(true);
        }
        syncFields();
        placeDataSlot();
        calculate();
        layout();
        render();
        this.dirty = false;
    }

    /**
     * Builds the lines of both axes from the cache records and totals the data items at their
     * crossings.
     */
    protected void calculate() throws BookException {
        int records = this.cache.getRecordCount();
        int fieldCount = this.cache.getFieldCount();
        int dataCount = this.dataItems.size();
        this.hasRecords = records > 0;
        for (int i = 0; i < getFieldCount(); i++)
            getField(i).clearData();
        this.dataItems.clear();
        this.rowArea.rebuildState();
        this.columnArea.rebuildState();
        this.rowArea.prepare();
        this.columnArea.prepare();
        Record record = new Record();
        record.setSize(fieldCount, true);
        PivotGroup.GroupList rows = new PivotGroup.GroupList();
        PivotGroup.GroupList columns = new PivotGroup.GroupList();
        for (int l = 0; l < records; l++) {
            for (int f = 0; f < fieldCount; f++)
                record.set(f, this.cache.getField(f).getPendingValue(l));
            if (!matchesFilters(record))
                continue;
            for (int f = 0; f < fieldCount && f < getFieldCount(); f++)
                getField(f).noteValue(record.getValue(f));
            if (!this.rowArea.acceptsRecord(record) || !this.columnArea.acceptsRecord(record))
                continue;
            copyGroups(this.rowArea.collectGroups(record, dataCount, true), rows);
            copyGroups(this.columnArea.collectGroups(record, dataCount, true), columns);
            int rowCount = Math.max(rows.size(), 1);
            int colCount = Math.max(columns.size(), 1);
            for (int r = 0; r < rowCount; r++)
                for (int c = 0; c < colCount; c++)
                    this.dataItems.addRecord(r < rows.size() ? rows.get(r) : null, c < columns.size() ? columns.get(c) : null, l);
        }
        finishArea(this.rowArea);
        finishArea(this.columnArea);
    }

    private static void copyGroups(PivotGroup.GroupList from, PivotGroup.GroupList to) {
        to.setSize(from.size(), false);
        for (int i = 0; i < from.size(); i++)
            to.set(i, from.get(i));
    }

    private void finishArea(PivotArea area) throws BookException {
        area.finishGroups();
        // With formulas in the cache, the lines of items no record has (calculated items) are
        // added, and those with calculated items are worked out once all records are in.
        if (this.cache.rowCount() > 0 || area.hasFormulaItems()) {
            area.addMissingItems(false);
            area.finishGroups();
            area.removeInvalid();
            for (int i = 0; i < area.groupCount(); i++)
                if (area.getGroup(i).needsCalculation())
                    this.dataItems.addCalculatedGroup(area.getGroup(i));
        }
        area.addShowAllItems(false);
        area.removeEmpty(true);
        if (this.dataItems.needsCompute())
            for (int i = 0; i < area.groupCount(); i++)
                this.dataItems.computeGroup(i, area, area == this.rowArea ? 1 : 2);
        area.propagate();
    }

    /**
     * Whether a record passes the page fields' selections and the hidden items of the row and
     * column fields.
     */
    public boolean matchesFilters(Record record) {
        for (int i = 0; i < this.pageArea.size(); i++) {
            FormulaTokenList field = (FormulaTokenList) this.pageArea.componentAt(i);
            PivotItem selected = field.getSelectedToken();
            FormulaValue value = record.getValue(field.getBifStorage().getLegacyNewIndex());
            if (selected != null && selected.getFormulaValue() != value)
                return false;
            if (selected == null && value != null) {
                PivotItem item = field.getTokenByIndex(value.getLegacyNewIndex());
                if (item != null && item.isHidden())
                    return false;
            }
        }
        PivotArea[] areas = {this.rowArea, this.columnArea};
        for (int a = 0; a < areas.length; a++) {
            for (int i = 0; i < areas[a].size(); i++) {
                AbstractDrawingObject slot = areas[a].componentAt(i);
                if (slot.isDataSlot())
                    continue;
                FormulaTokenList field = (FormulaTokenList) slot;
                FormulaValue value = record.getValue(field.getBifStorage().getLegacyNewIndex());
                PivotItem item = value == null ? null : field.getTokenByIndex(value.getLegacyNewIndex());
                if (item != null && item.isHidden() && !item.isKeptHidden())
                    return false;
            }
        }
        return true;
    }

    /**
     * Works out the cells of the table from its anchor and the lines of its axes, and lays out
     * the areas.
     */
    protected void layout() throws BookException {
        int row0 = this.location.getRow1();
        int col0 = this.location.getCol1();
        int rowSlots = this.rowArea.size();
        int colSlots = this.columnArea.size();
        int rows = Math.max(this.rowArea.visibleGroupCount(), 1);
        int cols = Math.max(this.columnArea.visibleGroupCount(), 1);
        this.dataRow = row0 + (colSlots > 0 ? colSlots + 1 : 1);
        this.dataColumn = col0 + Math.max(rowSlots, 1);
        this.location.set(row0, col0, this.dataRow + rows - 1, this.dataColumn + cols - 1);
        this.rowPageCount = -1;
        this.colPageCount = -1;
        this.rowArea.layout();
        this.columnArea.layout();
        this.pageArea.layout();
    }

    /**
     * Writes the table into the cells of its sheet: the page fields, the labels of both axes and
     * the totals.
     */
    protected void render() throws BookException {
        if (this.written.getRow1() >= 0)
            clearCells(this.written);
        this.pageArea.rebuild();
        this.rowArea.rebuild();
        this.columnArea.rebuild();
        renderData();
        this.written.copyFrom(this.location);
    }

    /**
     * Writes the totals of the data area: at each crossing of a row line and a column line, the
     * total of the line's data item by its function, or by the subtotal function of a custom
     * subtotal line.
     */
    public void renderData() {
        if (this.dataItems.size() == 0)
            return;
        java.util.ArrayList<PivotGroup> rows = visibleGroups(this.rowArea);
        java.util.ArrayList<PivotGroup> cols = visibleGroups(this.columnArea);
        int rowCount = Math.max(rows.size(), 1);
        int colCount = Math.max(cols.size(), 1);
        for (int r = 0; r < rowCount; r++) {
            PivotGroup rowGroup = r < rows.size() ? rows.get(r) : null;
            for (int c = 0; c < colCount; c++) {
                PivotGroup colGroup = c < cols.size() ? cols.get(c) : null;
                int row = this.dataRow + r;
                int col = this.dataColumn + c;
                if (rowGroup != null && rowGroup.isBlankLine() || colGroup != null && colGroup.isBlankLine()) {
                    writeLabel(row, col, null);
                    continue;
                }
                int data = 0;
                if (rowGroup != null && rowGroup.hasDataSlot())
                    data = rowGroup.getDataIndex();
                else if (colGroup != null && colGroup.hasDataSlot())
                    data = colGroup.getDataIndex();
                if (data >= this.dataItems.size())
                    data = 0;
                ChartSeriesValue item = this.dataItems.getDataItem(data);
                int function = item.getFunctionCode();
                if (rowGroup != null && rowGroup.getFunction() >= 0)
                    function = rowGroup.getFunction();
                else if (colGroup != null && colGroup.getFunction() >= 0)
                    function = colGroup.getFunction();
                ItemSet.Totals totals = this.dataItems.getTotals(rowGroup == null ? -1 : rowGroup.getNumber(), colGroup == null ? -1 : colGroup.getNumber(), data);
                double value = totals == null ? Double.NaN : totals.value(function);
                if (item.getShowDataAs() >= 5 && totals != null && !totals.isEmpty())
                    value = shownAs(value, item.getShowDataAs(), rowGroup, colGroup, data, function);
                if (totals == null || totals.isEmpty()) {
                    writeLabel(row, col, this.showMissing && this.missingCaption != null ? new ArrayFormula(this.missingCaption) : null);
                } else if (Double.isNaN(value) || Double.isInfinite(value)) {
                    writeLabel(row, col, new ArrayFormula(this.showError && this.errorCaption != null ? this.errorCaption : "#DIV/0!"));
                } else {
                    writeNumber(row, col, value);
                    writeNumberFormat(row, col, item.getNumberFormat());
                }
            }
        }
    }

    /** The cell of a total shows it in the number format of its data item. */
    private void writeNumberFormat(int row, int col, com.selnotia.util.FormatWriter format) {
        Cell cell = this.sheet.getCell(row, col);
        if (!(format instanceof com.selnotia.util.NumberFormat) || cell == null || cell.format == null
                || cell.format.numberFormat == format)
            return;
        CopyInfo info = getBook().copyInfo();
        CellFormat copy = (CellFormat) cell.format.createEmpty(info);
        copy.copyValues(cell.format, info);
        copy.setNumberFormat((com.selnotia.util.NumberFormat) format);
        cell.setFormat(getBook().addCellFormat(copy));
    }

    /**
     * A total as its data item shows it: 5 the share of its row's total, 6 of its column's, 7 of
     * the grand total, 8 its index (value times grand total over row and column totals).
     */
    private double shownAs(double value, int showAs, PivotGroup rowGroup, PivotGroup colGroup, int data, int function) {
        PivotGroup rows = grandTotalOf(this.rowArea, data), columns = grandTotalOf(this.columnArea, data);
        double ofRow = totalAt(rowGroup, columns, data, function);
        double ofColumn = totalAt(rows, colGroup, data, function);
        double all = totalAt(rows, columns, data, function);
        switch (showAs) {
            case 5:
                return value / ofRow;
            case 6:
                return value / ofColumn;
            case 7:
                return value / all;
            default:
                return value * all / (ofRow * ofColumn);
        }
    }

    /** The grand total line of an area for a data item; an area without fields is one line. */
    private static PivotGroup grandTotalOf(PivotArea area, int data) {
        for (int i = 0; i < area.groupCount(); i++) {
            PivotGroup group = area.getGroup(i);
            if (group.isGrandTotal() && (!group.hasDataSlot() || group.getDataIndex() == data))
                return group;
        }
        // an area of the data items alone has a line for each, and no grand total
        for (int i = 0; i < area.groupCount(); i++)
            if (area.size() == 1 && area.getGroup(i).hasDataSlot() && area.getGroup(i).getDataIndex() == data)
                return area.getGroup(i);
        return area.size() == 0 && area.groupCount() > 0 ? area.getGroup(0) : null;
    }

    private double totalAt(PivotGroup rowGroup, PivotGroup colGroup, int data, int function) {
        ItemSet.Totals t = this.dataItems.getTotals(rowGroup == null ? -1 : rowGroup.getNumber(), colGroup == null ? -1 : colGroup.getNumber(), data);
        return t == null ? Double.NaN : t.value(function);
    }

    private static java.util.ArrayList<PivotGroup> visibleGroups(PivotArea area) {
        java.util.ArrayList<PivotGroup> list = new java.util.ArrayList<PivotGroup>();
        for (int i = 0; i < area.groupCount(); i++)
            if (!area.getGroup(i).isHidden())
                list.add(area.getGroup(i));
        return list;
    }

    // ---- cell output

    /**
     * Writes a text into a cell of the table's sheet, or empties the cell when text is null.
     */
    public void writeLabel(int row, int col, ArrayFormula text) {
        setCell(row, col, text, null, false);
    }

    /**
     * Writes a text into a cell, or empties it when text is null; the format, when given, becomes
     * the cell's format.
     */
    public void setCell(int row, int col, ArrayFormula text, CellFormat format, boolean keep) {
        if (row < 0 || col < 0)
            return;
        if (text == null) {
            Cell cell = this.sheet.getCell(row, col);
            if (cell != null) {
                cell.clearValue();
                if (format != null && !keep)
                    cell.setFormat(format);
            }
            return;
        }
        Cell cell = this.sheet.getCellWithDefault(row, col, false, true, true);
        cell.clearValue();
        cell.setText(text.toString());
        if (format != null && !keep)
            cell.setFormat(format);
    }

    /**
     * Draws a border round the cells of the range, as outline layouts mark their blocks.
     */
    public void setOutlineBorder(int row1, int col1, int row2, int col2, boolean keep) {
        for (int row = row1; row <= row2; row++)
            for (int col = col1; col <= col2; col++) {
                if (row != row1 && row != row2 && col != col1 && col != col2)
                    continue;
                Cell cell = this.sheet.getCellWithDefault(row, col, false, true, true);
                if (cell.format == null || keep && cell.format.borderStyle != 0)
                    continue;
                CellFormat format = (CellFormat) cell.format.clone(new CopyContext());
                format.borderStyle = 1;
                cell.setFormat(format);
            }
    }

    public FormatSource getFormatSource() {
        if (this.formatSource == null)
            this.formatSource = new FormatSource(this);
        return this.formatSource;
    }

    public boolean isPreserveFormatting() {
        return this.preserveFormatting;
    }

    public void setPreserveFormatting(boolean preserve) {
        this.preserveFormatting = preserve;
    }

    /**
     * The field selected in the table's field list, or null.
     */
    public AbstractDrawingObject getSelected() {
        return this.selected;
    }

    public void setSelected(AbstractDrawingObject slot) {
        this.selected = slot;
    }

    public void writeNumber(int row, int col, double value) {
        if (row < 0 || col < 0)
            return;
        this.sheet.putNumber(row, col, value);
    }

    /**
     * Empties the cells of a range.
     */
    public void clearRange(RangeArea2 area) {
        clearCells(area);
    }

    private void clearCells(RangeArea2 area) {
        for (int row = area.getFirstRow(); row <= area.getLastRow(); row++)
            for (int col = area.getFirstCol(); col <= area.getLastCol(); col++) {
                Cell cell = this.sheet.getCell(row, col);
                if (cell != null)
                    cell.clearValue();
            }
    }

    static String columnName(int col) {
        StringBuilder text = new StringBuilder();
        int c = col + 1;
        while (c > 0) {
            int d = (c - 1) % 26;
            text.insert(0, (char) ('A' + d));
            c = (c - 1) / 26;
        }
        return text.toString();
    }

    // ---- settings

    public TextBuffer getName() {
        return this.name;
    }

    public void setName(String text) {
        this.name = new TextBuffer(text == null ? "" : text);
    }

    /**
     * The caption of the data slot: the one given, or the book's word for data.
     */
    public String getDataCaption() {
        return this.dataCaption != null ? this.dataCaption : getString((short) 0x18);
    }

    public void setDataCaption(String caption) {
        this.dataCaption = caption;
    }

    public String getGrandTotalCaption() {
        return this.grandTotalCaption != null ? this.grandTotalCaption : getString((short) 4);
    }

    public void setGrandTotalCaption(String caption) {
        this.grandTotalCaption = caption;
    }

    /**
     * The word that follows an item's caption on its subtotal line.
     */
    public String getTotalCaption() {
        return getString((short) 0x19);
    }

    /**
     * The name of a summary function, as custom subtotal lines show it.
     */
    public String getFunctionCaption(int function) {
        if (function < 0 || function > 10)
            return getTotalCaption();
        return PivotResourceNames.getInstance(getCacheOwner()).getString(PivotResourceNames.SUMMARY_TITLES + function);
    }

    /**
     * A string of the pivot resource table, by its number in the table.
     */
    public String getString(short id) {
        return PivotResourceNames.getInstance(getCacheOwner()).getString(0x40000000 + id);
    }

    public String getErrorCaption() {
        return this.errorCaption;
    }

    public void setErrorCaption(String caption) {
        this.errorCaption = caption;
    }

    public String getMissingCaption() {
        return this.missingCaption;
    }

    public void setMissingCaption(String caption) {
        this.missingCaption = caption;
    }

    public boolean isShowError() {
        return this.showError;
    }

    public void setShowError(boolean show) {
        this.showError = show;
    }

    public boolean isShowMissing() {
        return this.showMissing;
    }

    public void setShowMissing(boolean show) {
        this.showMissing = show;
    }

    public boolean isRowGrandTotals() {
        return this.rowGrandTotals;
    }

    /**
     * Whether the row area ends in a grand total line: the totals of the columns, as the files and
     * the spreadsheet name them (the row grand totals are the column at the right).
     */
    public boolean hasRowGrandTotals() {
        return this.colGrandTotals;
    }

    public void setRowGrandTotals(boolean show) {
        this.rowGrandTotals = show;
        this.dirty = true;
    }

    public boolean isColGrandTotals() {
        return this.colGrandTotals;
    }

    /** Whether the column area ends in a grand total line: the totals of the rows. */
    public boolean hasColumnGrandTotals() {
        return this.rowGrandTotals;
    }

    public void setColGrandTotals(boolean show) {
        this.colGrandTotals = show;
        this.dirty = true;
    }

    public boolean isDataOnRows() {
        return this.dataOnRows;
    }

    /**
     * Moves the data slot to the row or the column area.
     */
    public void setDataOnRows(boolean onRows) {
        if (this.dataOnRows == onRows)
            return;
        this.dataOnRows = onRows;
        ItemSet.Entry entry = getDataEntry();
        PivotPane area = entry.getParent();
        if (area != null) {
            try {
                area.remove(entry, false);
                (onRows ? this.rowArea : this.columnArea).insert(null, entry, -1, false);
            } catch (BookException e) {
            }
        }
        this.dirty = true;
    }

    public boolean isCompact() {
        return this.compact;
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    public boolean isCompactData() {
        return this.compactData;
    }

    public void setCompactData(boolean compact) {
        this.compactData = compact;
    }

    public boolean isOutline() {
        return this.outline;
    }

    public void setOutline(boolean outline) {
        this.outline = outline;
    }

    public boolean isOutlineData() {
        return this.outlineData;
    }

    public void setOutlineData(boolean outline) {
        this.outlineData = outline;
    }

    public boolean isShowHeaders() {
        return this.showHeaders;
    }

    public boolean hasFieldHeaders() {
        return this.showHeaders;
    }

    public void setShowHeaders(boolean show) {
        this.showHeaders = show;
    }

    public boolean isGridDropZones() {
        return this.gridDropZones;
    }

    public void setGridDropZones(boolean grid) {
        this.gridDropZones = grid;
    }

    public boolean isShowDrill() {
        return this.showDrill;
    }

    public void setShowDrill(boolean show) {
        this.showDrill = show;
    }

    public boolean hasOutlineBorders() {
        return this.outlineBorders;
    }

    public void setOutlineBorders(boolean borders) {
        this.outlineBorders = borders;
    }

    public String getStyleName() {
        return this.styleName;
    }

    public void setStyle(ArrayFormula style) {
        this.styleName = style == null ? null : style.toString();
    }

    /**
     * Whether data items take names of the old form, function and field, rather than the field's
     * name.
     */
    public boolean isLegacyNaming() {
        return this.legacyNaming;
    }

    public void setLegacyNaming(boolean legacy) {
        this.legacyNaming = legacy;
    }

    /**
     * The oldest file format the table must stay writable to: above 0 the functions that format
     * lacks are refused.
     */
    public int getCompatibilityLevel() {
        return this.compatibilityLevel;
    }

    public void setCompatibilityLevel(int level) {
        this.compatibilityLevel = level;
    }

    /**
     * Totals, for each item of a field, the values of another cache field by a summary function,
     * over the records that pass the table's filters: values[i] gets the total of the item with
     * cache value index i.
     */
    public void computeValues(FormulaTokenList field, CacheField valueField, short function, double[] values) {
        ItemSet.Totals[] totals = new ItemSet.Totals[values.length];
        int records = this.cache == null ? 0 : this.cache.getRecordCount();
        int fieldCount = this.cache == null ? 0 : this.cache.getFieldCount();
        Record record = new Record();
        record.setSize(fieldCount, true);
        CacheField keyField = field.getBifStorage();
        for (int l = 0; l < records; l++) {
            for (int f = 0; f < fieldCount; f++)
                record.set(f, this.cache.getField(f).getPendingValue(l));
            if (!matchesFilters(record))
                continue;
            FormulaValue key = keyField.getPendingValue(l);
            if (key == null || key.getLegacyNewIndex() < 0 || key.getLegacyNewIndex() >= values.length)
                continue;
            int i = key.getLegacyNewIndex();
            if (totals[i] == null)
                totals[i] = new ItemSet.Totals();
            totals[i].add(valueField.getPendingValue(l));
        }
        for (int i = 0; i < values.length; i++)
            values[i] = totals[i] == null ? Double.NaN : totals[i].value(function);
    }

    /**
     * A field or a data item of the table was disposed.
     */
    public void onDisposed() {
        this.dirty = true;
    }

    /**
     * The captions an object can take over: the row header, the column header and the data
     * caption.
     */
    public TextBuffer getRowHeaderCaptionBuffer() {
        return new TextBuffer(this.rowHeaderCaption != null ? this.rowHeaderCaption : "");
    }

    public TextBuffer getColHeaderCaptionBuffer() {
        return new TextBuffer(this.colHeaderCaption != null ? this.colHeaderCaption : "");
    }

    public TextBuffer getDataCaptionBuffer() {
        return new TextBuffer(getDataCaption());
    }

    /**
     * Where compact and outline layouts put the row fields' subtotals.
     */
    public SortRule.Kind getCompactRule() {
        return this.compactRule;
    }

    public void setCompactRule(SortRule.Kind rule) {
        this.compactRule = rule;
    }

    /**
     * The number of fields of the table's cache.
     */
    public int getCacheFieldCount() {
        return this.cache == null ? 0 : this.cache.getFieldCount();
    }

    /**
     * The caption a page field shows when none of its items is chosen, from the pivot resource
     * table.
     */
    public String getAllLabel() {
        return PivotResourceNames.getInstance(getCacheOwner()).getString(1073741884);
    }

    /**
     * The caption a page field shows when several of its items are chosen.
     */
    public String getMultipleItemsText() {
        return getString((short) 2);
    }

    /**
     * Whether page fields show all their items, the hidden ones too, when none is chosen.
     */
    public boolean isShowingAll() {
        return this.showingAll;
    }

    public void setShowingAll(boolean showingAll) {
        this.showingAll = showingAll;
    }

    /**
     * Whether an item may take the new name: a name other than the one it has, that no other
     * field uses.
     */
    public boolean confirmRename(String oldName, String newName) {
        return newName != null && newName.length() > 0 && !newName.equals(oldName) && findField(new ArrayFormula(newName)) < 0;
    }

    // ---- page area layout

    /**
     * The number of page fields in a column (or a row) before the next starts; 0 puts them all in
     * one.
     */
    public int getGroupRows() {
        return this.groupRows > 0 ? this.groupRows : Math.max(this.pageArea.size(), 1);
    }

    public int getGroupColumns() {
        return this.groupColumns > 0 ? this.groupColumns : Math.max(this.pageArea.size(), 1);
    }

    public boolean isGroupRowMajor() {
        return this.groupRowMajor;
    }

    public void setGroupSize(int rows, int columns) {
        this.groupRows = rows;
        this.groupColumns = columns;
    }

    // ---- the table settings as pivotTableDefinition elements and view records name them
    private boolean applyNumberFormats;
    private boolean applyBorderFormats;
    private boolean applyFontFormats;
    private boolean applyPatternFormats;
    private boolean applyAlignmentFormats;
    private boolean applyWidthHeightFormats;
    private boolean showItems = true;
    private boolean disableFieldList;
    private boolean showMultipleLabel = true;
    private boolean showDataDropDown = true;
    private boolean printDrill;
    private boolean showMemberPropertyTips = true;
    private boolean showDataTips = true;
    private boolean enableWizard = true;
    private boolean enableDrill = true;
    private boolean enableFieldProperties = true;
    private boolean useAutoFormatting;
    private boolean subtotalHiddenItems;
    private boolean fieldPrintTitles;
    private boolean itemPrintTitles;
    private boolean mergeItem;
    private boolean showDropZones = true;
    private boolean showEmptyRow;
    private boolean showEmptyCol;
    private boolean published;
    private boolean immersive = true;
    private boolean multipleFieldFilters = true;
    private boolean fieldListSortAscending;
    private boolean customListSort = true;
    private String pageStyle;
    private String pivotTableStyle;
    private String vacatedStyle;
    private String tag;
    private int updatedVersion;
    private int minRefreshableVersion;
    private int createdVersion;
    private int indent = 1;
    private int chartFormat;
    private int dataPosition = -1;
    private int firstHeaderRow = 1;
    private int rowPageCount = -1;
    private int colPageCount = -1;
    private int fieldCursor;
    private final java.util.ArrayList<PivotFormat> formats = new java.util.ArrayList<PivotFormat>();

    /**
     * Whether the table applies the number formats of its automatic format.
     */
    public boolean isApplyNumberFormats() {
        return this.applyNumberFormats;
    }

    public void setApplyNumberFormats(boolean value) {
        this.applyNumberFormats = value;
    }

    public boolean isApplyBorderFormats() {
        return this.applyBorderFormats;
    }

    public void setApplyBorderFormats(boolean value) {
        this.applyBorderFormats = value;
    }

    public boolean isApplyFontFormats() {
        return this.applyFontFormats;
    }

    public void setApplyFontFormats(boolean value) {
        this.applyFontFormats = value;
    }

    public boolean isApplyPatternFormats() {
        return this.applyPatternFormats;
    }

    public void setApplyPatternFormats(boolean value) {
        this.applyPatternFormats = value;
    }

    public boolean isApplyAlignmentFormats() {
        return this.applyAlignmentFormats;
    }

    public void setApplyAlignmentFormats(boolean value) {
        this.applyAlignmentFormats = value;
    }

    public boolean isApplyWidthHeightFormats() {
        return this.applyWidthHeightFormats;
    }

    public void setApplyWidthHeightFormats(boolean value) {
        this.applyWidthHeightFormats = value;
    }

    /**
     * Whether the items of row and column fields show.
     */
    public boolean isShowItems() {
        return this.showItems;
    }

    public void setShowItems(boolean value) {
        this.showItems = value;
    }

    /**
     * Whether the field list is hidden.
     */
    public boolean isDisableFieldList() {
        return this.disableFieldList;
    }

    public void setDisableFieldList(boolean value) {
        this.disableFieldList = value;
    }

    /**
     * Whether a page field with several items chosen says so.
     */
    public boolean isShowMultipleLabel() {
        return this.showMultipleLabel;
    }

    public void setShowMultipleLabel(boolean value) {
        this.showMultipleLabel = value;
    }

    public boolean isShowDataDropDown() {
        return this.showDataDropDown;
    }

    public void setShowDataDropDown(boolean value) {
        this.showDataDropDown = value;
    }

    public boolean isPrintDrill() {
        return this.printDrill;
    }

    public void setPrintDrill(boolean value) {
        this.printDrill = value;
    }

    public boolean isShowMemberPropertyTips() {
        return this.showMemberPropertyTips;
    }

    public void setShowMemberPropertyTips(boolean value) {
        this.showMemberPropertyTips = value;
    }

    public boolean isShowDataTips() {
        return this.showDataTips;
    }

    public void setShowDataTips(boolean value) {
        this.showDataTips = value;
    }

    public boolean isEnableWizard() {
        return this.enableWizard;
    }

    public void setEnableWizard(boolean value) {
        this.enableWizard = value;
    }

    public boolean isEnableDrill() {
        return this.enableDrill;
    }

    public void setEnableDrill(boolean value) {
        this.enableDrill = value;
    }

    public boolean isEnableFieldProperties() {
        return this.enableFieldProperties;
    }

    public void setEnableFieldProperties(boolean value) {
        this.enableFieldProperties = value;
    }

    public boolean isUseAutoFormatting() {
        return this.useAutoFormatting;
    }

    public void setUseAutoFormatting(boolean value) {
        this.useAutoFormatting = value;
    }

    /**
     * Whether subtotals count the items hidden from the table.
     */
    public boolean isSubtotalHiddenItems() {
        return this.subtotalHiddenItems;
    }

    public void setSubtotalHiddenItems(boolean value) {
        this.subtotalHiddenItems = value;
    }

    public boolean isFieldPrintTitles() {
        return this.fieldPrintTitles;
    }

    public void setFieldPrintTitles(boolean value) {
        this.fieldPrintTitles = value;
    }

    public boolean isItemPrintTitles() {
        return this.itemPrintTitles;
    }

    public void setItemPrintTitles(boolean value) {
        this.itemPrintTitles = value;
    }

    /**
     * Whether outer item labels are merged over their blocks.
     */
    public boolean isMergeItem() {
        return this.mergeItem;
    }

    public void setMergeItem(boolean value) {
        this.mergeItem = value;
    }

    public boolean isShowDropZones() {
        return this.showDropZones;
    }

    public void setShowDropZones(boolean value) {
        this.showDropZones = value;
    }

    /**
     * Whether row items without records show.
     */
    public boolean isShowEmptyRow() {
        return this.showEmptyRow;
    }

    public void setShowEmptyRow(boolean value) {
        this.showEmptyRow = value;
    }

    /**
     * Whether column items without records show.
     */
    public boolean isShowEmptyCol() {
        return this.showEmptyCol;
    }

    public void setShowEmptyCol(boolean value) {
        this.showEmptyCol = value;
    }

    public boolean isPublished() {
        return this.published;
    }

    public void setPublished(boolean value) {
        this.published = value;
    }

    public boolean isImmersive() {
        return this.immersive;
    }

    public void setImmersive(boolean value) {
        this.immersive = value;
    }

    public boolean isMultipleFieldFilters() {
        return this.multipleFieldFilters;
    }

    public void setMultipleFieldFilters(boolean value) {
        this.multipleFieldFilters = value;
    }

    public boolean isFieldListSortAscending() {
        return this.fieldListSortAscending;
    }

    public void setFieldListSortAscending(boolean value) {
        this.fieldListSortAscending = value;
    }

    public boolean isCustomListSort() {
        return this.customListSort;
    }

    public void setCustomListSort(boolean value) {
        this.customListSort = value;
    }

    public String getPageStyle() {
        return this.pageStyle;
    }

    public void setPageStyle(String value) {
        this.pageStyle = value;
    }

    public String getPivotTableStyle() {
        return this.pivotTableStyle;
    }

    public void setPivotTableStyle(String value) {
        this.pivotTableStyle = value;
    }

    public String getVacatedStyle() {
        return this.vacatedStyle;
    }

    public void setVacatedStyle(String value) {
        this.vacatedStyle = value;
    }

    public String getTag() {
        return this.tag;
    }

    public void setTag(String value) {
        this.tag = value;
    }

    public int getUpdatedVersion() {
        return this.updatedVersion;
    }

    public void setUpdatedVersion(int value) {
        this.updatedVersion = value;
    }

    public int getMinRefreshableVersion() {
        return this.minRefreshableVersion;
    }

    public void setMinRefreshableVersion(int value) {
        this.minRefreshableVersion = value;
    }

    public int getCreatedVersion() {
        return this.createdVersion;
    }

    public void setCreatedVersion(int value) {
        this.createdVersion = value;
    }

    public int getIndent() {
        return this.indent;
    }

    public void setIndent(int value) {
        this.indent = value;
    }

    public int getChartFormat() {
        return this.chartFormat;
    }

    public void setChartFormat(int value) {
        this.chartFormat = value;
    }

    /**
     * The data caption as given, null when the table shows the book's word for data.
     */
    public String getDataCaptionText() {
        return this.dataCaption;
    }

    public String getGrandTotalCaptionText() {
        return this.grandTotalCaption;
    }

    public String getRowHeaderCaption() {
        return this.rowHeaderCaption;
    }

    public void setRowHeaderCaption(String caption) {
        this.rowHeaderCaption = caption;
    }

    public String getColHeaderCaption() {
        return this.colHeaderCaption;
    }

    public void setColHeaderCaption(String caption) {
        this.colHeaderCaption = caption;
    }

    /**
     * The position of the data slot among the fields of its area, -1 for the end.
     */
    public int getDataPosition() {
        return this.dataPosition;
    }

    public void setLegacyIndex(int position) {
        this.dataPosition = position;
    }

    /**
     * The number of page fields in a column (down, then over) or in a row (over, then down) before
     * the next begins; 0 puts them all in one.
     */
    public int getPageWrap() {
        return this.groupRows;
    }

    public void setPageWrap(int wrap) {
        setGroupSize(wrap, wrap);
        this.dirty = true;
    }

    /**
     * Whether page fields are placed across, then down.
     */
    public boolean isPageOverThenDown() {
        return this.groupRowMajor;
    }

    public void setPageOverThenDown(boolean overThenDown) {
        this.groupRowMajor = overThenDown;
        this.dirty = true;
    }

    /**
     * The name of the table style the table is drawn with.
     */
    public ArrayFormula getTableStyle() {
        return this.styleName != null ? new ArrayFormula(this.styleName) : null;
    }

    public void setStyleName(ArrayFormula style) {
        setStyle(style);
    }

    // ---- location, as files give it

    /**
     * The cells of the table, without its page fields.
     */
    public com.selnotia.sheet.CellSpan getSourceRange() {
        return new com.selnotia.sheet.CellSpan(this.location.getRow1(), this.location.getCol1(), this.location.getRow2(), this.location.getCol2());
    }

    public void setSourceRange(com.selnotia.sheet.CellSpan range) {
        setRange(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2());
        this.written.copyFrom(this.location);
    }

    /**
     * The table's range as its A1 reference, such as A3:E20.
     */
    public String getRangeText() {
        return columnName(this.location.getCol1()) + (this.location.getRow1() + 1) + ":" + columnName(this.location.getCol2()) + (this.location.getRow2() + 1);
    }

    /**
     * The first row of the column items, counted from the table's first row.
     */
    public int getFirstHeaderRow() {
        return Math.min(this.firstHeaderRow, getFirstDataRow());
    }

    public void setFirstHeaderRow(int row) {
        this.firstHeaderRow = row;
    }

    /**
     * The first row of totals, counted from the table's first row.
     */
    public int getFirstDataRow() {
        return this.dataRow - this.location.getRow1();
    }

    public void setFirstDataRow(int row) {
        this.dataRow = this.location.getRow1() + row;
    }

    /**
     * The first column of totals, counted from the table's first column.
     */
    public int getFirstDataCol() {
        return this.dataColumn - this.location.getCol1();
    }

    public void setFirstDataCol(int col) {
        this.dataColumn = this.location.getCol1() + col;
    }

    /**
     * The number of rows the page fields take; as a file gave it until the table is laid out.
     */
    public int getRowPageCount() {
        if (this.rowPageCount >= 0)
            return this.rowPageCount;
        int count = this.pageArea.size();
        if (count == 0)
            return 0;
        return this.groupRowMajor ? (count + getGroupColumns() - 1) / getGroupColumns() : Math.min(count, getGroupRows());
    }

    public void setRowPageCount(int count) {
        this.rowPageCount = count;
    }

    /**
     * The number of columns of page fields.
     */
    public int getColPageCount() {
        if (this.colPageCount >= 0)
            return this.colPageCount;
        int count = this.pageArea.size();
        if (count == 0)
            return 0;
        return this.groupRowMajor ? Math.min(count, getGroupColumns()) : (count + getGroupRows() - 1) / getGroupRows();
    }

    public void setColPageCount(int count) {
        this.colPageCount = count;
    }

    // ---- the table's parts as readers and writers reach them

    /**
     * The next field of the table a reader fills, in the order of the cache's fields.
     */
    public FormulaTokenList nextField() {
        return getField(this.fieldCursor++);
    }

    public int cellCount() {
        return getFieldCount();
    }

    public FormulaTokenList getCellAt(int index) {
        return index >= 0 && index < getFieldCount() ? getField(index) : null;
    }

    public PivotAxis rowBlock() {
        return new AxisView(this.rowArea);
    }

    public PivotAxis colBlock() {
        return new AxisView(this.columnArea);
    }

    public CellGroupLayout getPageFields() {
        return this.pageArea;
    }

    // ---- the panes as the view shows their hints

    /** The data items: while they are none, the view shows the hints of the row and column panes. */
    public PivotBlock namedBlock() {
        return this.dataItems;
    }

    public PivotPane getRowBlock() {
        return this.rowArea;
    }

    public PivotPane getColBlock() {
        return this.columnArea;
    }

    /** The page fields' pane, above the table. */
    public PivotPane getPageBlock() {
        return this.pageArea;
    }

    /**
     * A new pivot area for a format block.
     */
    public com.selnotia.pivot.PivotArea newBuilder() {
        return new com.selnotia.pivot.PivotArea();
    }

    /**
     * Adds a format block: a style and the part of the table it applies to.
     */
    public void addBlock(Object style, com.selnotia.pivot.PivotArea area) {
        this.formats.add(new PivotFormat(style, area));
    }

    public int getFormatCount() {
        return this.formats.size();
    }

    public PivotFormat getFormatAt(int index) {
        return index >= 0 && index < this.formats.size() ? this.formats.get(index) : null;
    }

    public com.selnotia.pivot.PivotArea getFormatArea(int index) {
        return this.formats.get(index).getArea();
    }

    /**
     * Brings the table up to date before it is written: its fields match its cache and its lines
     * are built.
     */
    public void reindexCells() throws BookException {
        syncFields();
        if (this.dirty && this.cache != null)
            perform();
    }

    /**
     * Makes a table just read live: its fields follow its cache, the data slot takes its place
     * and the next recalculation lays it out again.
     */
    public void activate() throws BookException {
        syncFields();
        this.fieldCursor = 0;
        placeDataSlot();
        this.dirty = true;
    }

    // ---- the table as the sheet's formulas read it (GETPIVOTDATA)

    public com.selnotia.biff.CellRange2 getArea() {
        return new com.selnotia.biff.CellRange2(this.location.getRow1(), this.location.getCol1(), this.location.getRow2(), this.location.getCol2());
    }

    /**
     * The total of the data item named dataField over the records whose values of the named
     * fields are the given items, among the records the table shows; null when the table has no
     * such data item, field or item.
     */
    public com.selnotia.util.MatrixCell getDataByFields(int count, TextBuffer dataField, TextBuffer[] fields, com.selnotia.util.MatrixCell[] items) {
        ChartSeriesValue dataItem = findDataItem(dataField);
        if (dataItem == null || this.cache == null)
            return null;
        FormulaTokenList[] keys = new FormulaTokenList[count];
        PivotItem[] wanted = new PivotItem[count];
        for (int i = 0; i < count; i++) {
            int index = findField(fields[i]);
            if (index < 0)
                return null;
            keys[i] = getField(index);
            wanted[i] = findItem(keys[i], items[i]);
            if (wanted[i] == null)
                return null;
        }
        return totalOf(dataItem, keys, wanted);
    }

    /**
     * The total of a data item named in text form: the data item's name followed by the items,
     * as "Sum of Sales East 2010"; null when the text names no data item or an item of no field.
     */
    public com.selnotia.util.MatrixCell getData(TextBuffer text, com.selnotia.util.MatrixCell reference) {
        if (text == null || this.cache == null)
            return null;
        String source = text.toString().trim();
        ChartSeriesValue dataItem = null;
        String rest = null;
        for (int i = 0; i < this.dataItems.size(); i++) {
            String name = this.dataItems.getDataItem(i).getProperties().toString();
            if (source.regionMatches(true, 0, name, 0, name.length()) && (source.length() == name.length() || source.charAt(name.length()) == ' ')
                    && (dataItem == null || name.length() > rest.length())) {
                dataItem = this.dataItems.getDataItem(i);
                rest = name;
            }
        }
        if (dataItem == null) {
            if (this.dataItems.size() != 1)
                return null;
            dataItem = this.dataItems.getDataItem(0);
            rest = "";
        }
        String[] words = source.substring(rest.length()).trim().split("\\s+");
        java.util.ArrayList<FormulaTokenList> keys = new java.util.ArrayList<FormulaTokenList>();
        java.util.ArrayList<PivotItem> wanted = new java.util.ArrayList<PivotItem>();
        int w = words.length == 1 && words[0].length() == 0 ? 1 : 0;
        while (w < words.length) {
            // The longest run of words that names an item of a field.
            boolean found = false;
            for (int end = words.length; end > w && !found; end--) {
                StringBuilder caption = new StringBuilder(words[w]);
                for (int k = w + 1; k < end; k++)
                    caption.append(' ').append(words[k]);
                for (int f = 0; f < getFieldCount() && !found; f++) {
                    FormulaTokenList field = getField(f);
                    if (field.getParent() == null || field.getParent() == this.dataItems)
                        continue;
                    int index = field.findItem(new ArrayFormula(caption.toString()));
                    if (index >= 0) {
                        keys.add(field);
                        wanted.add(field.getTokenAtIndex(index));
                        w = end;
                        found = true;
                    }
                }
            }
            if (!found)
                return null;
        }
        return totalOf(dataItem, keys.toArray(new FormulaTokenList[0]), wanted.toArray(new PivotItem[0]));
    }

    private ChartSeriesValue findDataItem(TextBuffer name) {
        if (name == null)
            return null;
        for (int i = 0; i < this.dataItems.size(); i++) {
            ChartSeriesValue item = this.dataItems.getDataItem(i);
            if (item.getProperties().compareWith(getCacheOwner(), name, true) == 0 || item.getDisplayName().compareWith(getCacheOwner(), name, true) == 0
                    || item.getOwnerTable().getProperties().compareWith(getCacheOwner(), name, true) == 0)
                return item;
        }
        return null;
    }

    /**
     * The item of the field a value names: by its caption, or by its number for a number.
     */
    private PivotItem findItem(FormulaTokenList field, com.selnotia.util.MatrixCell value) {
        for (int i = 0; i < field.itemCount(); i++) {
            PivotItem item = field.getTokenAtIndex(i);
            FormulaValue v = item.getFormulaValue();
            if (value.isNumber() && v != null && (v.isNumber() || v.isDate()) && v.getDouble() == value.getNumber())
                return item;
        }
        TextBuffer text = new TextBuffer();
        value.formatText(text, getCacheOwner());
        int index = field.findItem(text);
        return index >= 0 ? field.getTokenAtIndex(index) : null;
    }

    /**
     * Totals the data item over the records the table shows that hold the given items.
     */
    private com.selnotia.util.MatrixCell totalOf(ChartSeriesValue dataItem, FormulaTokenList[] keys, PivotItem[] wanted) {
        int records = this.cache.getRecordCount();
        int fieldCount = this.cache.getFieldCount();
        Record record = new Record();
        record.setSize(fieldCount, true);
        ItemSet.Totals totals = new ItemSet.Totals();
        CacheField valueField = dataItem.getOwnerTable().getBifStorage();
        boolean any = false;
        for (int l = 0; l < records; l++) {
            for (int f = 0; f < fieldCount; f++)
                record.set(f, this.cache.getField(f).getPendingValue(l));
            if (!matchesFilters(record))
                continue;
            boolean match = true;
            for (int k = 0; k < keys.length && match; k++) {
                FormulaValue value = record.getValue(keys[k].getBifStorage().getLegacyNewIndex());
                match = value != null && value == wanted[k].getFormulaValue();
            }
            if (!match)
                continue;
            any = true;
            totals.add(valueField.getPendingValue(l));
        }
        if (!any)
            return null;
        com.selnotia.util.MatrixCell result = new com.selnotia.util.MatrixCell();
        double value = totals.value(dataItem.getFunctionCode());
        if (Double.isNaN(value) || Double.isInfinite(value))
            result.setError(2);
        else
            result.setNumber(value);
        return result;
    }

    // ---- the table as a formula being edited reads a cell picked in it (GETPIVOTDATA)

    public com.selnotia.sheet.CellSpan getDataRange() {
        return new com.selnotia.sheet.CellSpan(this.location);
    }

    public com.selnotia.sheet.pivot.PivotCursor getCursor() {
        return new Cursor();
    }

    /**
     * A cell of the data area as the last layout wrote it (renderData): the data item and the
     * field items of its row line and column line.
     */
    private class Cursor implements com.selnotia.sheet.pivot.PivotCursor {
        private PivotGroup rowGroup, colGroup;
        private int data = -1;
        private final java.util.ArrayList<FormulaTokenList> keys = new java.util.ArrayList<FormulaTokenList>();
        private final java.util.ArrayList<PivotItem> items = new java.util.ArrayList<PivotItem>();

        public void moveTo(int row, int col) {
            java.util.ArrayList<PivotGroup> rows = visibleGroups(rowArea), cols = visibleGroups(columnArea);
            int r = row - dataRow, c = col - dataColumn;
            boolean in = dataItems.size() > 0 && r >= 0 && c >= 0 && r < Math.max(rows.size(), 1) && c < Math.max(cols.size(), 1);
            this.rowGroup = in && r < rows.size() ? rows.get(r) : null;
            this.colGroup = in && c < cols.size() ? cols.get(c) : null;
            this.data = !in ? -1 : this.rowGroup != null && this.rowGroup.hasDataSlot() ? this.rowGroup.getDataIndex()
                    : this.colGroup != null && this.colGroup.hasDataSlot() ? this.colGroup.getDataIndex() : 0;
            this.keys.clear();
            this.items.clear();
            for (PivotGroup group : new PivotGroup[] {this.rowGroup, this.colGroup})
                for (int p = 0; group != null && p < group.getDepth() && p < group.nodeCount(); p++)
                    if (group.getNode(p) instanceof PivotItem && group.getArea().componentAt(p) instanceof FormulaTokenList) {
                        this.keys.add((FormulaTokenList) group.getArea().componentAt(p));
                        this.items.add((PivotItem) group.getNode(p));
                    }
        }

        public TextBuffer getDataField() {
            return this.data < 0 || this.data >= dataItems.size() ? null : dataItems.getDataItem(this.data).getDisplayName();
        }

        public int getFieldCount() {
            return this.keys.size();
        }

        public TextBuffer getFieldName(int index) {
            return this.keys.get(index).getProperties();
        }

        /** A number or date item by its number, any other by its caption. */
        public com.selnotia.core.CellValue getItemValue(int index) {
            PivotItem item = this.items.get(index);
            FormulaValue value = item.getFormulaValue();
            com.selnotia.core.CellValue result = new com.selnotia.core.CellValue();
            if (value != null && (value.isNumber() || value.isDate()))
                result.setNumber(value.getDouble());
            else
                result.setText(item.getCaption());
            return result;
        }

        public boolean isTotal() {
            return this.rowGroup != null && !this.rowGroup.isItemGroup() || this.colGroup != null && !this.colGroup.isItemGroup();
        }

        public boolean isDateField(int index) {
            FormulaValue value = this.items.get(index).getFormulaValue();
            return value != null && value.isDate();
        }
    }

    // ---- the table as its item references (ItemParser) read it

    /**
     * The settings item references are read with.
     */
    public CacheOwner getRefContext() {
        return getCacheOwner();
    }

    public FormulaTokenList getTokenList(int index) {
        return getField(index);
    }

    public int getTokenListCount() {
        return getFieldCount();
    }

    /**
     * The index of the field with the given name, or -1.
     */
    public int indexOf(TextBuffer name) {
        return findField(name);
    }

    /**
     * The data items, which item references can name by their names.
     */
    public NamedObjects getNamedObjects() {
        return new NamedObjects();
    }

    /**
     * The data items of the table as a list of named objects.
     */
    public class NamedObjects {
        public int indexOf(TextBuffer name) {
            for (int i = 0; i < dataItems.size(); i++)
                if (dataItems.getDataItem(i).getProperties().compareWith(getCacheOwner(), name, true) == 0)
                    return i;
            return -1;
        }

        public AbstractDrawingObject get(int index) {
            return dataItems.getDataItem(index);
        }

        public int size() {
            return dataItems.size();
        }
    }

    /**
     * The total an item reference names: of the data item (the table's only one when none is
     * named) over the records of the items of the fields; an error value when it names none.
     */
    public com.selnotia.util.MatrixCell createMatrixCell(ChartSeriesValue dataItem, AbstractDrawingObject.DrawingList fields, PivotItem.LinkList items) {
        if (dataItem == null && this.dataItems.size() == 1)
            dataItem = this.dataItems.getDataItem(0);
        com.selnotia.util.MatrixCell result = null;
        if (dataItem != null && this.cache != null) {
            FormulaTokenList[] keys = new FormulaTokenList[fields.size()];
            PivotItem[] wanted = new PivotItem[fields.size()];
            for (int i = 0; i < keys.length; i++) {
                keys[i] = (FormulaTokenList) fields.get(i);
                wanted[i] = items.get(i);
            }
            result = totalOf(dataItem, keys, wanted);
        }
        if (result == null) {
            result = new com.selnotia.util.MatrixCell();
            result.setError(4);
        }
        return result;
    }

    // ---- the table as the rules of its format selections read it

    public Object duplicate(CopyInfo info) {
        return clone(info);
    }

    /**
     * The lines of the row axis, as rules read them.
     */
    public com.selnotia.chart.ref.EvalContext getRowContext() {
        return new com.selnotia.chart.ref.EvalContext(this.rowArea);
    }

    public com.selnotia.chart.ref.EvalContext getColumnContext() {
        return new com.selnotia.chart.ref.EvalContext(this.columnArea);
    }

    /**
     * The data items.
     */
    public ItemSet getSeriesList() {
        return this.dataItems;
    }

    /**
     * The data slot, which the selections of all data items name.
     */
    public AbstractDrawingObject getDefaultDrawingObject() {
        return this.dataItems.getEntry();
    }

    /**
     * The data item at index.
     */
    public AbstractDrawingObject getDrawingObject(int index) {
        return this.dataItems.getDataItem(index);
    }

    /**
     * The area of the given type (1 rows, 2 columns, 3 pages, 4 data), as rules name it.
     */
    public PivotPane getRow(short type) {
        return paneOf(type);
    }
}
