/*
 * Builds and lays out one row or column area of a pivot table on a sheet, from an ordered list of
 * slots: fields plus at most one data slot. rebuildState resets fields and scans cache formulas,
 * and prepare either sorts a lone first data-sorted field or calls buildGroups. buildGroups turns
 * every filtered cache record into item groups through collectGroups and buildGroup, and the
 * groups are deduplicated in an ItemCache by the key from mixKey. It then adds subtotal, grand
 * total, blank line, outline and missing-item groups, assigns levels, removes hidden or invalid
 * groups and sorts blocks by data totals with Sorter. The finished list is moved to previousList
 * and previousCache, which acceptsRecord later uses to test records. layout fixes the header and
 * body regions that rebuild, locate, checkRegion and acceptCell use to map cells to slots and
 * groups.
 */
package com.selnotia.sheet.pivot;

import com.selnotia.chart.ref.AbstractDrawingObject;
import com.selnotia.pivot.PivotPane;
import com.selnotia.chart.ref.FormulaValue;
import com.selnotia.chart.ref.CacheField;
import com.selnotia.sheet.CellRect;
import com.selnotia.sheet.CellRefResult;
import com.selnotia.sheet.RangeArea2;
import com.selnotia.sheet.RangeList;
import com.selnotia.biff.CellFormat;
import com.selnotia.sheet.SheetException;
import com.selnotia.sheet.SheetModel;
import com.selnotia.sheet.pivot.PivotGroup.GroupList;
import com.selnotia.sheet.pivot.PivotGroup.ValueList;
import com.selnotia.pivot.PivotItem;
import com.selnotia.pivot.PivotItem.ItemList;
import com.selnotia.chart.ref.ChartOptions;
import com.selnotia.pivot.FormulaPart;
import com.selnotia.pivot.FormulaCells;
import com.selnotia.chart.ref.AbstractDrawingObject.DrawingList;
import com.selnotia.core.ArrayFormula;
import com.selnotia.core.BookException;
import com.selnotia.core.Instance;
import com.selnotia.pivot.PivotException;
import com.selnotia.chart.ref.ValidationException;
import com.selnotia.biff.CopyContext;
import com.selnotia.util.Copyable;
import com.selnotia.util.ListElement;
import com.selnotia.util.SortContext;
import com.selnotia.util.SortScratch;
import com.selnotia.util.SortableList;

import com.selnotia.pivot.SheetImpl;
import com.selnotia.pivot.SheetData;
import com.selnotia.chart.ref.FormulaTokenList;
import com.selnotia.chart.ref.ChartSeriesValue;
import com.selnotia.chart.ref.FormulaOperand;
/**
 * A row or column pivot area; rowMode, fixed at construction, decides the orientation of every
 * region and which sheet-wide grand-total setting applies.
 */
public class PivotArea extends PivotPane {

    /**
     * Live group list in display order; buildGroups moves it to previousList and leaves a fresh
     * empty list in its place.
     */
    private GroupList groups;
    /**
     * Shared result list reused by collectGroups and addCombinations; each call clears it, so
     * callers must read it before the next call.
     */
    private GroupList resultList;
    /**
     * Groups keyed by mixKey; getOrCreateGroup looks up here first so that records with the same
     * item combination share one group.
     */
    private ItemCache cache;
    /**
     * Working node list, one entry per slot, used by collectGroups, acceptsRecord and
     * addCombinations; rebuildState sizes it to the slot count.
     */
    private ValueList valueBuf;
    /**
     * Second node buffer used for derived combinations (subtotals, grand totals, blank lines), so
     * valueBuf stays intact while buildGroup loops over it.
     */
    private ValueList altBuf;
    /**
     * Body region of group cells; layout sets it to start one row below the visible rect's first
     * row.
     */
    private PivotPane.Snapshot primary;
    /**
     * Header region holding one caption cell per slot; null in a column area without field
     * headers, which makes locate and checkRegion skip header handling.
     */
    private PivotPane.Snapshot secondary;
    /**
     * Region over the whole visible rect; only set in row mode.
     */
    private PivotPane.Snapshot totals;
    /**
     * Reused rectangle that rebuild uses to clear unused body columns.
     */
    private final CellRect scratch = new CellRect();
    /**
     * True when this area holds the data slot; set in rebuildState.
     */
    private boolean flagged;
    /**
     * Highest slot position holding a field with formula items or referenced by a cache formula;
     * -1 when none.
     */
    private int ownerIndex;
    /**
     * Position of the data slot in this area, or -1 when the area has none.
     */
    private int pivotIndex;
    /**
     * Lazily created buffer for findGroupIndex: the requested field for each slot position.
     */
    private DrawingList slotBuf;
    /**
     * Lazily created buffer for findGroupIndex: the requested item for each slot position.
     */
    private ItemList itemBuf;
    /**
     * Next group number handed out by getOrCreateGroup; rebuildState resets it to 0.
     */
    private int counter;
    /**
     * Set in rebuildState when a cache formula references a hidden item of this area; makes
     * removeInvalid do its work.
     */
    private boolean hasInvalid;
    /**
     * Stays true only while no field is sorted by data or auto-shown; when false, buildGroup skips
     * subtotals of the last field.
     */
    private boolean plainFields;
    /**
     * Header-row cells to the right of the field captions in a column area; null when layout finds
     * no such cells are needed.
     */
    private CellRect extraRect;
    /**
     * Set by prepare when the only data-sorted field is the first slot; acceptsRecord then checks
     * just that field's item.
     */
    private boolean singleDataOnly;
    /**
     * Groups from the last buildGroups; non-null makes acceptsRecord test records against them.
     */
    private GroupList previousList;
    /**
     * Cache over previousList, searched by acceptsRecord.
     */
    private ItemCache previousCache;
    /**
     * Filter created on first use in addMissingItems and reused by enumerateRecords.
     */
    private RangeFilter.Check rangeFilter;
    /**
     * True when the sheet has no data items; enumerateRecords then skips rangeFilter.
     */
    private boolean noItems;
    /**
     * True for a row area, false for a column area.
     */
    private final boolean rowMode;

    /**
     * Creates an empty area and hands one of two kind codes, chosen by orientation, to the
     * superclass.
     */
    public PivotArea(SheetImpl sheet, boolean row) {
        super(sheet, row ? 0x40000041 : 0x40000042);
        rowMode = row;
        groups = new GroupList();
        cache = new ItemCache();
        resultList = new GroupList();
        valueBuf = new ValueList();
        altBuf = new ValueList();
    }

    @Override
    protected Instance newInstance(CopyContext context) {
        // Copies the sheet through the copy context and builds an area of the same orientation
        // around it.
        return new PivotArea((SheetImpl) getSheet().copyOf(context), rowMode);
    }

    @Override
    protected void copy(Copyable source, CopyContext context) {
        // Copies the source's group list before the superclass copies the rest of the state.
        PivotArea pivotarea = (PivotArea) source;
        groups.copy(pivotarea.groups, context);
        super.copy(source, context);
    }

    @Override
    public void layout() throws BookException {
        super.layout();
        SheetImpl sheet = getSheet();
        CellRect range = sheet.getLocation();
        int dataRow = sheet.getDataRow();
        int dataCol = sheet.getDataColumn();
        if (isRowMode()) {
            // The pending rect reaches up to the header row only when the area has slots; with no
            // slots it starts at the data row.
            setPendingRect(dataRow - (size() <= 0 ? 0 : 1), range.getCol1(), range.getRow2(), dataCol - 1);
            setVisibleRect(dataRow - 1, range.getCol1(), range.getRow2(), dataCol - 1);
            CellRect area = getVisibleRect();
            // In row mode the header row is the visible rect's first row, one row above the data
            // row.
            secondary = newRegion(area.getRow1(), area.getCol1(), area.getRow1(), area.getCol2(), true, 0x7fffffff, area.getColCount(), 1, false);
            // The body starts one row below the header, clamped so that a one-row area still has a
            // valid region (row1 = row2 = 4 gives a body on row 4).
            primary = newRegion(area.getRow1() + 1 > area.getRow2() ? area.getRow2() : area.getRow1() + 1, area.getCol1(), area.getRow2(), area.getCol2(), true, 0x7fffffff, area.getColCount(), 1, false);
            totals = newRegion(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), true, 0x7fffffff, area.getColCount(), 1, false);
            int count = size();
            // One tracked header cell per slot, laid out left to right along the header row.
            for (int i = 0; i < count; i++)
                track(dataRow - 1, range.getCol1() + i);

        } else {
            // A column area covers the rows above the data row and the columns from the data
            // column to the right edge.
            setPendingRect(range.getRow1(), dataCol, dataRow - 1, range.getCol2());
            setVisibleRect(range.getRow1(), dataCol, dataRow - 1, range.getCol2());
            CellRect area = getVisibleRect();
            // byColumn is true here, so each body column is one group and each row within it is
            // one slot position.
            primary = newRegion(area.getRow1() + 1 > area.getRow2() ? area.getRow2() : area.getRow1() + 1, area.getCol1(), area.getRow2(), area.getCol2(), true, 0x7fffffff, 1, area.getRowCount(), true);
            int count = size();
            // Only a sheet with field headers gets a header region for the column area; otherwise
            // secondary stays null.
            if (sheet.hasFieldHeaders()) {
                secondary = newRegion(area.getRow1(), area.getCol1(), area.getRow1(), area.getCol2(), true, 0x7fffffff, 1, 1, false);
                for (int i = 0; i < count; i++)
                    track(range.getRow1(), dataCol + i);

            } else {
                secondary = null;
            }
            int columnSlots = sheet.getColumnArea().size();
            int dataCount = sheet.getDataItems().size();
            // Extra header cells are needed when columns remain right of the last caption (count
            // 2, dataCol 3, col2 6 gives 6 > 4), or when there are no slots but data items still
            // need a caption cell.
            if (count > 0 && range.getCol2() > dataCol + (count - 1) || count == 0 && (dataCount == 1 && columnSlots > 0 || dataCount > 1)) {
                if (extraRect == null)
                    extraRect = new CellRect();
                extraRect.setRow1(range.getRow1());
                // The extra cells start right after the last caption, or at the data column when
                // the area has no slots.
                extraRect.setCol1(count > 0 ? dataCol + count : dataCol);
                extraRect.setRow2(range.getRow1());
                extraRect.setCol2(range.getCol2());
            } else {
                // Clearing extraRect tells later code that no extra header cells exist.
                extraRect = null;
            }
        }
    }

    @Override
    public AbstractDrawingObject locate(int row, int col) {
        int count = size();
        SheetImpl sheet = getSheet();
        // A column area without field headers that holds at most the data slot lets the data items
        // resolve the cell themselves.
        if (!isRowMode() && !sheet.hasFieldHeaders() && count <= 1 && sheet.getDataArea() == this && sheet.getDataItems().size() > 0)
            return sheet.getDataItems().dataSlotAtCell(row, col);
        if (count == 0)
            return null;
        // A header cell resolves to the slot at its column offset; if no slot is there, the body
        // is not tried and the result is null.
        if (secondary != null && secondary.getRect().contains(row, col)) {
            AbstractDrawingObject slot = componentAt(col - secondary.getRect().getCol1());
            if (slot != null)
                return slot;
        } else
            if (groupCount() > 0 && primary.getRect().contains(row, col)) {
                // index selects the group along the area's direction and pos selects the slot
                // within it; for a byColumn body at row 2, col 5, the cell (4, 7) gives index 2
                // and pos 2.
                int index = primary.byColumn() ? col - primary.getRect().getCol1() : row - primary.getRect().getRow1();
                int pos = primary.byColumn() ? row - primary.getRect().getRow1() : col - primary.getRect().getCol1();
                // Without records or data items, only field slots resolve, and the data slot gives
                // null (see the end of this branch).
                if (sheet.hasRecords() || sheet.getDataItems().size() != 0) {
                    if (index >= groupCount())
                        return null;
                    PivotGroup pivotgroup = getGroup(index);
                    // Blank lines resolve to nothing, and grand totals resolve to the data item
                    // they total.
                    if (pivotgroup.isBlankLine())
                        return null;
                    if (pivotgroup.isGrandTotal())
                        return sheet.getDataItems().getDataItem(pivotgroup.getDataIndex());
                    FormulaOperand pivotnode = pivotgroup.getNode(pos);
                    // A blank node belongs to the group's deepest field, or to the last slot for
                    // an outline header.
                    if (pivotnode == null || pivotnode.isBlank())
                        if (pivotgroup.isOutlineHeader())
                            return componentAt(count - 1);
                        else
                            return componentAt(pivotgroup.getDepth() - 1);
                    // Inside a subtotal, cells before its own depth resolve like item cells, and
                    // the remaining cells belong to the subtotalled field at depth - 1.
                    if (pivotgroup.isSubtotal())
                        if (pos < pivotgroup.getDepth() - 1) {
                            AbstractDrawingObject slot = componentAt(pos);
                            if (slot != null && slot.isDataSlot())
                                return sheet.getDataItems().getDataItem(pivotgroup.getDataIndex());
                            else
                                return slot;
                        } else {
                            return componentAt(pivotgroup.getDepth() - 1);
                        }
                    // An item cell resolves to its slot, except that a data-slot cell resolves to
                    // the group's data item.
                    AbstractDrawingObject slot = componentAt(pos);
                    if (slot != null && slot.isDataSlot())
                        return sheet.getDataItems().getDataItem(pivotgroup.getDataIndex());
                    else
                        return slot;
                }
                AbstractDrawingObject slot = componentAt(pos);
                return slot == null || slot.isDataSlot() ? null : slot;
            }
        return null;
    }

    /**
     * Returns the data item of the group at the cell, read at the data slot position; gives null
     * when there are no groups, the group is a blank line or the node is not a data item.
     */
    protected ChartSeriesValue dataItemAt(int row, int col) {
        int index = primary.byColumn() ? col - primary.getRect().getCol1() : row - primary.getRect().getRow1();
        if (groupCount() > 0) {
            PivotGroup pivotgroup = getGroup(index);
            if (pivotgroup != null && !pivotgroup.isBlankLine()) {
                FormulaOperand pivotnode = pivotgroup.getNode(getPivotIndex());
                if (pivotnode.isDataItem())
                    return (ChartSeriesValue) pivotnode;
            }
        }
        return null;
    }

    protected void trimGroups(int count) {
        // Cuts the live group list to count entries without touching the cache.
        groups.truncate(count);
    }

    /**
     * Appends a group directly, with no cache entry and no group number, so getOrCreateGroup will
     * not find it later.
     */
    protected PivotGroup newGroupAt(int start, short kind, int end) {
        PivotGroup pivotgroup = new PivotGroup(start, kind, end);
        groups.add(pivotgroup);
        return pivotgroup;
    }

    /**
     * Returns the cached group for this kind, depth, total flag and node combination, or creates,
     * caches and numbers a new one. A cached group can only be made visible again here: a
     * non-hidden request unhides it, and a hidden request leaves it unchanged.
     */
    protected PivotGroup getOrCreateGroup(short kind, boolean header, boolean total, int depth, boolean hidden, boolean placeholder, ValueList values) {
        long key = mixKey(kind, total, depth, values);
        PivotGroup pivotgroup = cache.find(key, depth, kind, total, values);
        if (pivotgroup == null) {
            // The group records whether the area holds a data slot and, if so, the index of the
            // data item in the combination.
            pivotgroup = new PivotGroup(key, header, total, kind, depth, flagged, flagged ? values.get(pivotIndex).getLegacyNewIndex() : 0);
            if (flagged)
                pivotgroup.setDataSlot(pivotIndex);
            pivotgroup.setHidden(hidden);
            pivotgroup.setPlaceholder(placeholder);
            // The creation position is stored on the group; Sorter's totals lookups and index
            // ordering rely on this value.
            pivotgroup.setLegacyNewIndex(groups.size());
            groups.add(pivotgroup);
            cache.add(pivotgroup);
            int count = values.size();
            // Nodes are added one per slot in slot order, so the group's node positions match slot
            // positions.
            for (int i = 0; i < count; i++)
                pivotgroup.addNode(values.get(i));

            // blank lines and headers not shown in their own row get no group number
            if (kind != 14 && (kind != 0 || !header || showsHeaderRow((FormulaTokenList) componentAt(depth - 1))))
                if (isFlagged() && values.get(pivotIndex).getLegacyNewIndex() > 0) {
                    int dataIndex = values.get(pivotIndex).getLegacyNewIndex();
                    int i;
                    // Tries data items 0 to dataIndex - 1 in the data slot; for dataIndex 2, an
                    // existing group for item 0 gives its number and the search stops.
                    for (i = 0; i < dataIndex; i++) {
                        // The caller's buffer is changed while probing and is restored to the
                        // original data item on both exit paths.
                        values.set(pivotIndex, getSheet().getDataItems().getDataItem(i));
                        long otherKey = mixKey(kind, total, depth, values);
                        PivotGroup other = cache.find(otherKey, depth, kind, total, values);
                        if (other != null) {
                            pivotgroup.setNumber(other.getNumber());
                            values.set(pivotIndex, getSheet().getDataItems().getDataItem(dataIndex));
                            break;
                        }
                    }
                    // No earlier data item had a group, so this combination takes a fresh number.
                    if (i == dataIndex) {
                        values.set(pivotIndex, getSheet().getDataItems().getDataItem(dataIndex));
                        pivotgroup.setNumber(counter++);
                    }
                } else {
                    pivotgroup.setNumber(counter++);
                }
        } else
            if (!hidden)
                pivotgroup.setHidden(hidden);
        return pivotgroup;
    }

    protected PivotGroup addGroup(short kind, boolean total, int depth, boolean hidden, ValueList values) {
        // Item or total group that never counts as a header.
        return getOrCreateGroup(kind, false, total, depth, hidden, false, values);
    }

    protected PivotGroup addGroupAt(short kind, int depth, boolean hidden, boolean placeholder, ValueList values) {
        // Non-total item group that may be marked as a placeholder.
        return getOrCreateGroup(kind, false, false, depth, hidden, placeholder, values);
    }

    // Combines the item positions of all slots with kind, depth and total flag into one cache key.
    private long mixKey(short kind, boolean total, int depth, ValueList values) {
        // l is built as a mixed-radix number with one digit per slot; a field's digit runs from 0
        // to its item count and the data slot's digit from 0 to the data item count.
        long l = 0L;
        int count = values.size();
        for (int j = 0; j < count; j++) {
            FormulaOperand pivotnode = values.get(j);
            AbstractDrawingObject pivotslot = componentAt(j);
            // Before adding slot j's digit, l is scaled by that slot's radix; fields with 3 and 4
            // items at item indices 1 and 2 give 1, then 1 * 5 + 2 = 7.
            if (j > 0)
                l *= (pivotslot.isDataSlot() ? getSheet().getDataItems().size() : ((FormulaTokenList) pivotslot).itemCount()) + 1;
            // A blank node takes the highest digit, one past the last real index, so it cannot
            // clash with a real item.
            if (pivotnode.isBlank()) {
                if (pivotslot.isDataSlot())
                    l += getSheet().getDataItems().size();
                else
                    l += ((FormulaTokenList) pivotslot).itemCount();
            } else {
                l += pivotnode.getLegacyNewIndex();
            }
        }

        // The combination is then widened with the kind/total mix, the depth and the kind; equal
        // keys are not enough, because cache.find also compares depth, kind, total and nodes.
        return ((l * 5L + PivotGroup.mixOf(kind, total)) * (long) size() + (long) depth) * 15L + (long) kind;
    }

    public boolean isRowMode() {
        return rowMode;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public int getPivotIndex() {
        return pivotIndex;
    }

    /**
     * Any non-negative ownerIndex means some slot holds formula items or is named by a cache
     * formula.
     */
    protected boolean hasOwnerIndex() {
        return ownerIndex >= 0;
    }

    /** Whether a field of the area has calculated items or is named by a formula of the cache. */
    public boolean hasFormulaItems() {
        // Answers through ownerIndex, which rebuildState fills.
        return hasOwnerIndex();
    }

    protected boolean hasOutlineField() {
        // Only row areas count; the last slot is never checked, and the data slot is skipped.
        if (isRowMode()) {
            int count = size() - 1;
            for (int j = 0; j < count; j++) {
                AbstractDrawingObject pivotslot = componentAt(j);
                if (!pivotslot.isDataSlot() && ((FormulaTokenList) pivotslot).isOutline())
                    return true;
            }

        }
        return false;
    }

    @Override
    public void add(AbstractDrawingObject pivotslot) throws BookException {
        // Invalid slots are rejected, and a column area refuses a field whose cache field has more
        // than 8000 values.
        if (!pivotslot.isValid())
            throw new PivotException(PivotException.INVALID_FIELD);
        if (!isRowMode() && !pivotslot.isDataSlot() && ((FormulaTokenList) pivotslot).getBifStorage().getValueCount() > 8000)
            throw new PivotException(PivotException.TOO_MANY_ITEMS);
        // Drawings are reset before the slot list changes, and the parent is set only after the
        // superclass has accepted the slot.
        resetDrawings();
        super.add(pivotslot);
        pivotslot.setParent(this);
    }

    /**
     * In compact or outline layout, sets every field's subtotal-top flag from the sheet's compact
     * rule: NONE clears it, ALL sets it, FIRST sets it only on slot 0 when the area has more than
     * one slot. Any other rule, or any other layout, leaves the fields unchanged.
     */
    public void applyLayoutSetting() {
        SheetImpl pivotsettings = getSheet();
        SortRule.Kind rule = pivotsettings.getCompactRule();
        if (pivotsettings.isCompact() || pivotsettings.isOutline()) {
            int count = size();
            for (int j = 0; j < count; j++) {
                AbstractDrawingObject pivotslot = componentAt(j);
                if (!pivotslot.isDataSlot()) {
                    FormulaTokenList pivotfield = (FormulaTokenList) pivotslot;
                    if (rule == SortRule.Kind.NONE)
                        pivotfield.setSubtotalTop(false);
                    else
                        if (rule == SortRule.Kind.ALL)
                            pivotfield.setSubtotalTop(true);
                        else
                            if (rule == SortRule.Kind.FIRST)
                                pivotfield.setSubtotalTop(j == 0 && count > 1);
                }
            }

        }
    }

    @Override
    public void insert(PivotPane target, AbstractDrawingObject pivotslot, int position, boolean notify) throws BookException {
        // Applies the same validity and 8000-value checks as add.
        if (!pivotslot.isValid())
            throw new PivotException(PivotException.INVALID_FIELD);
        if (!isRowMode() && !pivotslot.isDataSlot() && ((FormulaTokenList) pivotslot).getBifStorage().getValueCount() > 8000)
            throw new PivotException(PivotException.TOO_MANY_ITEMS);
        resetDrawings();
        // The previous parent is read before the move; a field that was in no area and has no
        // items yet is parsed here.
        PivotPane previous = pivotslot.getParent();
        // The superclass is told not to notify, so the notification below fires only after the
        // parent and layout settings are updated.
        super.insert(target, pivotslot, position, false);
        pivotslot.setParent(this);
        if (!pivotslot.isDataSlot()) {
            FormulaTokenList pivotfield = (FormulaTokenList) pivotslot;
            if (previous == null && pivotfield.itemCount() == 0)
                pivotfield.parseAndRebuild();
        }
        applyLayoutSetting();
        if (notify)
            pivotslot.notifyChanged();
        // Invalidates the sheet after every insert, whether or not notify is set.
        getSheet().invalidate();
    }

    @Override
    public void remove(AbstractDrawingObject pivotslot, boolean notify) throws BookException {
        // Resets drawings, removes without notifying, detaches the parent and reapplies the layout
        // rule before the optional notification.
        resetDrawings();
        super.remove(pivotslot, false);
        pivotslot.setParent((PivotPane) null);
        applyLayoutSetting();
        if (notify)
            pivotslot.notifyChanged();
    }

    @Override
    public short getKind() {
        // 1 for a row area and 2 for a column area.
        return isRowMode() ? (short) 1 : (short) 2;
    }

    /**
     * Places each slot at the top-left cell of the range with the same index, working from the
     * last range to the first after resetting drawings.
     */
    public void applyRanges() throws SheetException, BookException {
        SheetModel sheetmodel = getSheetModel();
        RangeList rangelist = getRangeList();
        resetDrawings();
        for (int i = rangelist.size(); --i >= 0; ) {
            CellRect cellrect = rangelist.get(i);
            componentAt(i).placeAt(sheetmodel, cellrect.getRow1(), cellrect.getCol1(), cellrect.getRow1(), cellrect.getCol1(), true);
        }

    }

    /**
     * Resets the drawings of every slot, but only when the sheet model exists and has drawings.
     */
    public void resetDrawings() throws SheetException, BookException {
        SheetModel sheetmodel = getSheetModel();
        if (sheetmodel != null && sheetmodel.hasDrawing())
            for (int i = size(); --i >= 0; )
                componentAt(i).resetDrawing();

    }

    @Override
    public void rebuild() {
        SheetImpl sheet = getSheet();
        SheetModel sheetmodel = getSheetModel();
        FormatSource formats = sheet.getFormatSource();
        int count = size();
        boolean showHeaders = isRowMode() || sheet.hasFieldHeaders();
        int visible = visibleGroupCount();
        if (count > 0) {
            int lastRow = sheet.getLocation().getRow2();
            int lastCol = sheet.getLocation().getCol2();
            if (showHeaders) {
                CellRect header = secondary.getRect();
                for (int k = 0; k < count; k++) {
                    int row = header.getRow1();
                    int col = header.getCol1() + k;
                    // Header cells past the location's last row or column are skipped.
                    if (row <= lastRow && col <= lastCol) {
                        AbstractDrawingObject pivotslot = componentAt(k);
                        CellFormat shapeproperties = formats.getSlotFormat(row, col, pivotslot);
                        sheet.setCell(row, col, pivotslot.getProperties(), shapeproperties, false);
                    }
                }

                // A column area blanks the header cells from just after the last caption to the
                // right edge, using their default format.
                if (!isRowMode()) {
                    int row = header.getRow1();
                    int first = header.getCol1() + count;
                    int last = lastCol;
                    for (int col = first; col <= last; col++)
                        sheet.setCell(row, col, null, formats.getFormat(row, col), false);

                }
            }
            // The body is drawn only when there are records or data items; with no visible groups
            // it is cleared.
            if (sheet.hasRecords() || sheet.getDataItems().size() > 0) {
                CellRect body = primary.getRect();
                if (visible == 0) {
                    sheet.clearRange((RangeArea2) body);
                } else {
                    boolean byColumn = primary.byColumn();
                    // Groups are rendered by position for the first visible entries, each taking
                    // one row or column of the body.
                    for (int i = 0; i < visible; i++)
                        getGroup(i).renderAt(i, sheet, body, byColumn);

                    // A column area with fewer visible groups than slots clears the body from the
                    // first unused column; body col 3 with 2 visible groups clears from col 5
                    // onward.
                    if (!isRowMode() && visible < count) {
                        scratch.copyFrom(body);
                        scratch.setCol1(body.getCol1() + visible);
                        sheet.clearRange((RangeArea2) scratch);
                    }
                }
            }
        } else
            if (sheet.getDataItems().size() > 0) {
                // A column area with one data item writes an empty cell at the top-right of the
                // location.
                if (!isRowMode() && sheet.getDataItems().size() == 1) {
                    int row = sheet.getLocation().getRow1();
                    int col = sheet.getLocation().getCol2();
                    CellFormat shapeproperties = formats.getFormat(row, col);
                    sheet.setCell(row, col, null, shapeproperties, false);
                }
                CellRect body = primary.getRect();
                // With headers, the body's first cell shows the sheet's data caption; otherwise it
                // shows the first data item's own caption.
                if (showHeaders) {
                    ArrayFormula caption = getScratch();
                    caption.assign(sheet.getDataCaption());
                    CellFormat shapeproperties = formats.getFormat(body.getRow1(), body.getCol1());
                    sheet.setCell(body.getRow1(), body.getCol1(), caption, shapeproperties, false);
                } else {
                    ArrayFormula caption = sheet.getDataItems().getDataItem(0).getProperties();
                    CellFormat shapeproperties = formats.getFormat(body.getRow1(), body.getCol1());
                    sheet.setCell(body.getRow1(), body.getCol1(), caption, shapeproperties, false);
                }
            } else {
                // No slots and no data items: the whole visible rect is cleared.
                sheet.clearRange((RangeArea2) getVisibleRect());
            }
        if (sheet.hasOutlineBorders() && !formats.isDisabled()) {
            CellRect body = primary.getRect();
            int firstRow = body.getRow1();
            int firstCol = body.getCol1();
            // starts[j] holds the group index just before level j opened, used when the border for
            // that level is closed.
            int[] starts = new int[size()];
            int depth = 0;
            // The loop runs one past the last group with level 0, so every open level is closed
            // after the last group.
            for (int i = 0; i <= visible; i++) {
                int level = 0;
                if (i < visible) {
                    PivotGroup pivotgroup = getGroup(i);
                    level = pivotgroup.getLevel();
                    int groupDepth = pivotgroup.getDepth();
                    // A group shallower than the slot count gets a border across its unused slots,
                    // from depth - 1 to the last slot.
                    if (groupDepth < count)
                        if (isRowMode())
                            sheet.setOutlineBorder(firstRow + i, firstCol + groupDepth - 1, firstRow + i, firstCol + count - 1, false);
                        else
                            sheet.setOutlineBorder(firstRow + groupDepth - 1, firstCol + i, firstRow + count - 1, firstCol + i, false);
                }
                // Rising levels open at the previous group, i - 1.
                if (level > depth) {
                    for (int j = depth; j < level; j++)
                        starts[j] = i - 1;

                    depth = level;
                } else
                    if (level < depth) {
                        for (int j = level; j < depth; j++)
                            if (isRowMode())
                                sheet.setOutlineBorder(firstRow + starts[j], firstCol + j, firstRow + i - 1, firstCol + j, false);
                            else
                                sheet.setOutlineBorder(firstRow + j, firstCol + starts[j], firstRow + j, firstCol + i - 1, false);

                        depth = level;
                    }
            }

        }
    }

    /**
     * Resets all group state and reparses every slot, scanning from last to first; removing an
     * invalid field restarts the whole reset with one slot fewer.
     */
    public void rebuildState() throws BookException {
        while (true) {
            int count = size();
            cache.clear();
            groups.clear();
            singleDataOnly = false;
            previousList = null;
            // With no records and no data items, the method returns after clearing the groups and
            // cache, leaving the other flags as they were.
            if (!getSheet().hasRecords() && getSheet().getDataItems().size() == 0)
                return;
            // Both node buffers are sized to the current slot count before any group is built.
            valueBuf.setSize(count, true);
            altBuf.setSize(count, true);
            reset();
            flagged = false;
            pivotIndex = -1;
            counter = 0;
            ownerIndex = -1;
            hasInvalid = false;
            plainFields = true;
            int j = size();
            while (true) {
                // After all slots are scanned, the cache's formula rows are checked for references
                // to this area's fields.
                if (--j < 0) {
                    SheetData pivotcache = getSheet().getCache();
                    int formulas = pivotcache.rowCount();
                    // ownerIndex becomes the highest slot position holding formula items or named
                    // by a calculated item's formula, and -1 means none. indexOf gives -1 for
                    // fields outside this area, which never raises it.
                    for (int l = 0; l < formulas; l++) {
                        Object result = pivotcache.rowAt(l).getResult();
                        // Rows with no formula result are skipped.
                        if (result == null)
                            continue;
                        FormulaPart[] parts = ((FormulaCells.Result) result).getParts();
                        for (int i2 = 0; i2 < parts.length; i2++) {
                            FormulaPart itemref = parts[i2];
                            // Constant parts name no field.
                            if (itemref.isConstant())
                                continue;
                            FormulaTokenList pivotfield = getSheet().getFieldFor(itemref.getField());
                            if (pivotfield == null)
                                continue;
                            int index = indexOf(pivotfield);
                            if (index > ownerIndex)
                                ownerIndex = index;
                            // Only item references to fields in this area mark items. A referenced
                            // hidden item sets hasInvalid, so removeInvalid later drops groups
                            // containing hidden items.
                            if (itemref.isItemRef() && index >= 0) {
                                PivotItem pivotitem = pivotfield.getTokenByIndex(itemref.getItem().getLegacyNewIndex());
                                if (pivotitem == null)
                                    continue;
                                pivotitem.setReferenced(true);
                                if (pivotitem.isHidden())
                                    hasInvalid = true;
                            }
                        }

                    }

                    return;
                }
                AbstractDrawingObject pivotslot = componentAt(j);
                pivotslot.onReset();
                if (pivotslot.isDataSlot()) {
                    // Records the data slot's position; fields are handled below.
                    flagged = true;
                    pivotIndex = j;
                    continue;
                }
                FormulaTokenList pivotfield = (FormulaTokenList) pivotslot;
                // An invalid field is removed without notification and the outer loop restarts
                // from the top.
                if (!pivotfield.isValid()) {
                    // drop the field and start over
                    getSheet().setHasRecords(true);
                    remove(pivotfield, false);
                    break;
                }
                pivotfield.parseAndRebuild();
                // A field that needs reindexing has its tokens cleared and its slot reset again.
                if (pivotfield.needsReindex()) {
                    pivotfield.clearTokens();
                    pivotslot.onReset();
                }
                // Either a data sort or auto-show marks the area as not plain, which buildGroup
                // checks before adding last-field subtotals.
                if (pivotfield.isSortedByData())
                    plainFields = false;
                if (pivotfield.isAutoShow())
                    plainFields = false;
                pivotfield.createSnapshot();
                // Slots are scanned from the end, so the first formula field found sets
                // ownerIndex; later, lower positions cannot raise it.
                if (pivotfield.hasFormulaItems() && j > ownerIndex)
                    ownerIndex = j;
            }
        }
    }

    /**
     * Decides whether a record still belongs in the area after groups were built. With
     * previousList set, it rebuilds the record's item-group key as collectGroups does and requires
     * a matching group in the live cache or in previousCache. With a lone data-sorted first field,
     * it checks only that field's item.
     */
    public boolean acceptsRecord(SheetImpl.Record record) {
        if (previousList != null) {
            int count = size();
            ValueList valuelist = valueBuf;
            int depth = 0;
            ItemSet.Entry entry = null;
            boolean collapsed = false;
            for (int k = 0; k < count; k++) {
                AbstractDrawingObject pivotslot = componentAt(k);
                if (pivotslot.isDataSlot()) {
                    depth = k + 1;
                    entry = (ItemSet.Entry) pivotslot;
                    continue;
                }
                FormulaTokenList pivotfield = (FormulaTokenList) pivotslot;
                CacheField cachefield = pivotfield.getBifStorage();
                // After the first collapsed item, deeper fields take their default state unless
                // ownerIndex is set, matching collectGroups so that the keys agree.
                if (!collapsed || hasOwnerIndex()) {
                    depth++;
                    int index = record.getValue(cachefield.getLegacyNewIndex()).getLegacyNewIndex();
                    PivotItem pivotitem = pivotfield.getTokenByIndex(index);
                    valuelist.set(k, pivotitem);
                    if (!collapsed)
                        collapsed = pivotitem.isCollapsed();
                } else {
                    valuelist.set(k, pivotslot.getDefaultState());
                }
            }

            // The data slot is set to the first data item, the one whose group collectGroups
            // returns.
            if (entry != null)
                valuelist.set(entry.getLegacyNewIndex(), entry.itemAt(0));
            long key = mixKey((short) 0, false, depth, valuelist);
            PivotGroup pivotgroup = cache.find(key, depth, (short) 0, false, valuelist);
            // The live cache holds groups added since the last buildGroups cleared it;
            // previousCache holds the finished list.
            if (pivotgroup == null && previousCache.find(key, depth, (short) 0, false, valuelist) == null)
                return false;
        } else
            if (singleDataOnly) {
                FormulaTokenList pivotfield = (FormulaTokenList) componentAt(0);
                int index = record.getValue(pivotfield.getBifStorage().getLegacyNewIndex()).getLegacyNewIndex();
                PivotItem pivotitem = ((FormulaTokenList) componentAt(0)).getTokenByIndex(index);
                if (pivotitem == null || pivotitem.isDeleted() || !pivotfield.getParent().accepts(pivotfield, pivotitem))
                    return false;
            }
        return true;
    }

    /**
     * Calls prepareSort on every field and counts the fields sorted by data. If that count is one
     * and the field is slot 0, the field sorts itself and no groups are built; if any data-sorted
     * field exists otherwise, groups are built; if none exists, nothing more happens.
     */
    public void prepare() throws PivotException {
        int sortedFields = 0;
        int j = size();
        do {
            if (--j < 0)
                break;
            AbstractDrawingObject pivotslot = componentAt(j);
            if (!pivotslot.isDataSlot()) {
                FormulaTokenList pivotfield = (FormulaTokenList) pivotslot;
                pivotfield.prepareSort();
                if (pivotfield.isSortedByData())
                    sortedFields++;
            }
        } while (true);
        if (sortedFields == 1 && !componentAt(0).isDataSlot() && ((FormulaTokenList) componentAt(0)).isSortedByData()) {
            singleDataOnly = true;
            ((FormulaTokenList) componentAt(0)).applySingleSort();
        } else
            if (sortedFields > 0)
                buildGroups();
    }

    /**
     * Builds the full group list from the cache, then finishes, sorts and snapshots it. Each
     * record is filled field by field, filtered, turned into groups and fed to the data items.
     * When the cache has formula rows, missing items are added and invalid groups removed.
     * Calculated items and groups are registered, hidden groups are removed, values are computed
     * and Sorter reorders the blocks.
     */
    public void buildGroups() throws PivotException {
        previousList = null;
        previousCache = null;
        SheetImpl.Record record = new SheetImpl.Record();
        SheetImpl sheet = getSheet();
        SheetData pivotcache = sheet.getCache();
        int records = pivotcache.getRecordCount();
        ItemSet itemset = sheet.getDataItems();
        int dataCount = itemset.size();
        int fields = pivotcache.getFieldCount();
        itemset.beginArea(this);
        record.setSize(sheet.getCacheFieldCount(), true);
        for (int l = 0; l < records; l++) {
            int i1 = fields;
            // Each cache field's value for record l goes into the record slot at that field's
            // index.
            do {
                if (--i1 < 0)
                    break;
                CacheField cachefield = pivotcache.getField(i1);
                FormulaValue cachevalue = cachefield.getPendingValue(l);
                record.set(cachefield.getLegacyNewIndex(), cachevalue);
            } while (true);
            if (sheet.matchesFilters(record)) {
                GroupList grouplist = collectGroups(record, dataCount, false);
                int j1 = grouplist.size();
                // Only the group of the first data item is returned per record, and it is
                // registered with the record's position l.
                while (--j1 >= 0)
                    itemset.addRecord(grouplist.get(j1), null, l);
            }
        }

        // A first finish gives the groups levels before missing items are added; the second finish
        // after addMissingItems includes them.
        finishGroups();
        sheet.setModified(false);
        if (pivotcache.rowCount() > 0) {
            addMissingItems(false);
            finishGroups();
            itemset.endArea(this);
            removeInvalid();
        }
        int count = groupCount();
        if (pivotcache.rowCount() > 0) {
            for (int i2 = 0; i2 < count; i2++) {
                PivotGroup pivotgroup = getGroup(i2);
                // Block-total groups needing calculation get a calculated item for their own data
                // item when the area holds the data slot, or for every data item otherwise.
                if (pivotgroup.needsCalculation() && isBlockTotal(pivotgroup) && size() > 0)
                    if (isFlagged()) {
                        itemset.addCalculatedItem(this, pivotgroup, itemset.getDataItem(pivotgroup.getDataIndex()));
                    } else {
                        for (int j2 = 0; j2 < itemset.size(); j2++)
                            itemset.addCalculatedItem(this, pivotgroup, itemset.getDataItem(j2));

                    }
            }

        }
        for (int j2 = 0; j2 < count; j2++) {
            PivotGroup pivotgroup = getGroup(j2);
            if (pivotgroup.needsCalculation())
                itemset.addCalculatedGroup(pivotgroup);
        }

        // Hidden groups are dropped, grand totals included, before computing and sorting.
        removeEmpty(false);
        if (itemset.needsCompute()) {
            int k2 = groupCount();
            for (int l2 = 0; l2 < k2; l2++)
                itemset.computeGroup(l2, this, isRowMode() ? 1 : 2);

        }
        // Sorter does its work in its constructor and reorders or hides this area's groups in
        // place.
        new Sorter(this);
        previousCache = new ItemCache();
        int i3 = groupCount();
        for (int k3 = 0; k3 < i3; k3++)
            previousCache.add(getGroup(k3));

        // The finished list becomes previousList and the live list starts empty, so groupCount()
        // is 0 until groups are built again.
        previousList = groups;
        groups = new GroupList();
        cache.clear();
        itemset.finishBuild();
    }

    protected boolean showsHeaderRow(FormulaTokenList pivotfield) {
        // A field gets its own header row only in a row area, when it shows item labels with label
        // mode 1 and lies after the data slot or the area has no data slot.
        if (!isRowMode())
            return false;
        else
            return pivotfield.showsItemLabels() && isRowMode() && pivotfield.getLabelMode() == 1 && (!flagged || pivotfield.getLegacyNewIndex() > pivotIndex);
    }

    /**
     * Gets or creates the item group for the combination in valuelist and, the first time,
     * attaches its derived child groups: grand total, subtotals, outline groups, blank lines and
     * outline headers. When fields are nested and expandAll is false, only fillSubtree's data-sort
     * subtotals are attached. The item group is returned in all cases.
     */
    private PivotGroup buildGroup(int depth, int last, ValueList valuelist, boolean hidden, boolean collapsed, boolean placeholder, boolean expandAll) {
        int count = size();
        // Nested means more than one field slot, with the data slot not counted.
        boolean nested = count - (flagged ? 1 : 0) > 1;
        // The item group is hidden when the record is hidden or lies below a collapsed item.
        PivotGroup pivotgroup = addGroupAt((short) 0, depth, hidden || collapsed, placeholder, valuelist);
        PivotGroup result = pivotgroup;
        // markExpanded lets each cached group gain its children only once, although many records
        // reach the same group.
        if (!hidden && !pivotgroup.isExpanded()) {
            pivotgroup.markExpanded();
            ValueList work = altBuf;
            if (!expandAll && nested) {
                fillSubtree(last, valuelist, count, result, work);
                return result;
            }
            // collapsedAt is the first slot holding a collapsed item, or count when the collapsed
            // flag is not set.
            int collapsedAt = firstCollapsed(valuelist, collapsed, count);
            boolean seenCollapsed = false;
            for (int l = 0; l <= last; l++) {
                if (l == pivotIndex || valuelist.get(l).isBlank())
                    continue;
                int next = l + 1;
                // The first field is slot 0, or slot 1 when the data slot is at 0.
                boolean first = l == (pivotIndex != 0 ? 0 : 1);
                boolean lastSlot = l + 1 == count;
                boolean atEnd = l == last;
                FormulaTokenList pivotfield = (FormulaTokenList) componentAt(l);
                PivotItem pivotitem = (PivotItem) valuelist.get(l);
                // The first collapsed item ends the descent, so its slot is treated as the last.
                if (!seenCollapsed && pivotitem.isCollapsed())
                    atEnd = true;
                // The grand-total combination is fixed for the area, so all records share one
                // grand-total group per data item.
                if (first)
                    addGrandTotal(valuelist, count, result, work, next);
                if (nested) {
                    boolean lastSubtotals = false;
                    boolean defaults = false;
                    boolean outline = false;
                    // The last field's subtotals put defaults in every other field, making an
                    // area-wide total; they are skipped entirely when any field is data-sorted or
                    // auto-shown.
                    if (lastSlot && pivotfield.showsLastSubtotals()) {
                        if (!plainFields)
                            continue;
                        lastSubtotals = true;
                        work.assignFrom(valuelist);
                        for (int j = count; --j >= 0; )
                            if (j != l && j != pivotIndex)
                                work.set(j, componentAt(j).getDefaultState());

                    } else if ((first && !atEnd || !atEnd) && !showsHeaderRow(pivotfield) && !seenCollapsed) {
                        defaults = true;
                        fillDefaults(valuelist, count, work, l);
                    } else if ((atEnd && !seenCollapsed && l == collapsedAt || l > collapsedAt && l < size() - (pivotIndex != size() - 1 ? 2 : 1)) && collapsed) {
                        outline = true;
                        work.assignFrom(valuelist);
                        for (int j = l + 1; j < count; j++)
                            if (j != pivotIndex)
                                work.set(j, componentAt(j).getDefaultState());
                            else
                                next = l + 1;

                    }
                    // Set only after this slot's choice is made, so the collapsed slot itself
                    // still gets its subtotal or outline group.
                    if (!seenCollapsed)
                        seenCollapsed = pivotitem.isCollapsed();
                    if (!lastSubtotals && !defaults) {
                        if (outline) {
                            seenCollapsed = true;
                            addOutlineGroup(result, work, collapsedAt, l, next);
                        }
                    } else {
                        addSubtotals(result, work, next, pivotfield, lastSubtotals);
                    }
                }
                // Row areas add a blank line after a field's items when the field asks for one and
                // is not the last slot.
                if (!lastSlot && pivotfield.isBlankRowAfter() && isRowMode())
                    addBlankLine(valuelist, count, result, work, l, next);
                if (!lastSlot && !seenCollapsed && pivotfield.isOutline() && isRowMode()) {
                    work.assignFrom(valuelist);
                    for (int j = l + 1; j < count; j++)
                        work.set(j, componentAt(j).getDefaultState());

                    // The outline header group is created and numbered even when it is not
                    // attached; it is attached only if the field shows its own header row.
                    PivotGroup header = getOrCreateGroup((short) 0, true, false, next, false, false, work);
                    if (showsHeaderRow(pivotfield))
                        result.addChild(header);
                }
            }

            if (seenCollapsed)
                result.setCollapsed(true);
            return result;
        }
        return result;
    }

    /**
     * Builds a blank-line group of kind 14, the kind getOrCreateGroup leaves unnumbered. Deeper
     * field slots get their subtotal node and the data slot gets the data entry's first item.
     */
    private void addBlankLine(ValueList valuelist, int count, PivotGroup pivotgroup, ValueList work, int from, int depth) {
        work.assignFrom(valuelist);
        for (int k = from + 1; k < count; k++)
            if (k != pivotIndex)
                work.set(k, ((FormulaTokenList) componentAt(k)).getSubtotalNode());
            else
                work.set(k, getSheet().getDataEntry().itemAt(0));

        PivotGroup blank = addGroupAt((short) 14, depth, false, false, work);
        pivotgroup.addChild(blank);
    }

    /**
     * Adds a collapsed outline header; its depth is widened to include the data slot when that
     * lies at or past depth (pivotIndex 3 with depth 2 gives depth 4). It is hidden unless index
     * is the collapsed slot.
     */
    private void addOutlineGroup(PivotGroup pivotgroup, ValueList valuelist, int collapsedAt, int index, int depth) {
        PivotGroup outline = addGroup((short) 0, false, pivotIndex <= depth ? depth : pivotIndex + 1, index != collapsedAt, valuelist);
        outline.setCollapsedHeader(true);
        pivotgroup.addChild(outline);
    }

    /**
     * Automatic subtotals add one kind 1 group; custom subtotals add one group for each enabled
     * function among the 11 checked; any other mode adds nothing.
     */
    private void addSubtotals(PivotGroup pivotgroup, ValueList valuelist, int depth, FormulaTokenList pivotfield, boolean total) {
        ChartOptions.Emphasis subtotal = pivotfield.getSubtotalMode();
        if (subtotal == ChartOptions.Emphasis.AUTOMATIC) {
            PivotGroup automatic = addGroup((short) 1, total, depth, false, valuelist);
            pivotgroup.addChild(automatic);
        } else
            if (subtotal == ChartOptions.Emphasis.CUSTOM) {
                for (int j = 0; j < 11; j++)
                    if (pivotfield.isSubtotalEnabled(j)) {
                        PivotGroup custom = addGroup(PivotGroup.kindOf(j), total, depth, false, valuelist);
                        pivotgroup.addChild(custom);
                    }

            }
    }

    /**
     * Keeps slots up to from and sets each deeper field slot to its subtotal node; the data slot
     * is left as it is.
     */
    private void fillDefaults(ValueList valuelist, int count, ValueList work, int from) {
        work.assignFrom(valuelist);
        for (int j = from + 1; j < count; j++)
            if (j != pivotIndex)
                work.set(j, ((FormulaTokenList) componentAt(j)).getSubtotalNode());

    }

    /**
     * Sets every field slot to its first visible item, or its first token when none is visible,
     * and adds a kind 13 group. The group is hidden when the sheet's grand totals for this
     * orientation are off.
     */
    private void addGrandTotal(ValueList valuelist, int count, PivotGroup pivotgroup, ValueList work, int depth) {
        work.assignFrom(valuelist);
        for (int j = count; --j >= 0; )
            if (j != pivotIndex) {
                PivotItem pivotitem = ((FormulaTokenList) componentAt(j)).getVisibleTokenAt(0);
                if (pivotitem == null)
                    pivotitem = ((FormulaTokenList) componentAt(j)).getFirstToken();
                work.set(j, pivotitem);
            }

        boolean hidden = isRowMode() ? !getSheet().hasRowGrandTotals() : !getSheet().hasColumnGrandTotals();
        PivotGroup grandTotal = addGroupAt((short) 13, depth, hidden, false, work);
        pivotgroup.addChild(grandTotal);
    }

    /**
     * Returns the first slot holding a collapsed PivotItem, or count when none is found or the
     * collapsed flag is not set.
     */
    private int firstCollapsed(ValueList valuelist, boolean collapsed, int count) {
        if (collapsed) {
            int j;
            for (j = 0; j < count; j++) {
                FormulaOperand pivotnode = valuelist.get(j);
                if (pivotnode.isBlank() || !(pivotnode instanceof PivotItem) || !((PivotItem) pivotnode).isCollapsed())
                    continue;
                break;
            }

            return j;
        } else {
            return count;
        }
    }

    /**
     * For each data-sorted field before the end, adds a subtotal group with deeper slots at their
     * subtotal nodes, using the kind for the sort's data function and depth k + 1.
     */
    private void fillSubtree(int last, ValueList valuelist, int count, PivotGroup pivotgroup, ValueList work) {
        boolean found = false;
        for (int k = 0; k <= last; k++) {
            if (k == pivotIndex || valuelist.get(k).isBlank())
                continue;
            boolean first = k == (pivotIndex == 0 ? 1 : 0);
            boolean atEnd = k == last;
            FormulaTokenList pivotfield = (FormulaTokenList) componentAt(k);
            PivotItem pivotitem = (PivotItem) valuelist.get(k);
            if (!found && pivotitem.isCollapsed())
                atEnd = true;
            if (pivotfield.isSortedByData() && (first && !atEnd || !atEnd) && !found) {
                work.assignFrom(valuelist);
                for (int l = k + 1; l < count; l++)
                    if (l != pivotIndex)
                        work.set(l, ((FormulaTokenList) componentAt(l)).getSubtotalNode());

                short kind = PivotGroup.kindOf(pivotfield.getAlternateOwner().getFunctionCode());
                pivotgroup.addChild(addGroup(kind, false, k + 1, false, work));
            }
        }

    }

    /**
     * Builds the item groups for one record and returns the shared resultList with one group: the
     * only group, or the first data item's group when the area has a data slot. It is empty when
     * there are neither slots nor data items.
     */
    public GroupList collectGroups(SheetImpl.Record record, int dataCount, boolean expandAll) {
        resultList.clear();
        int count = size();
        if (count == 0 && dataCount == 0)
            return resultList;
        ValueList valuelist = valueBuf;
        int depth = 0;
        int last = -1;
        ItemSet.Entry entry = null;
        boolean collapsed = false;
        boolean hidden = false;
        boolean belowCollapsed = false;
        for (int i1 = 0; i1 < count; i1++) {
            AbstractDrawingObject pivotslot = componentAt(i1);
            if (pivotslot.isDataSlot()) {
                depth = i1 + 1;
                entry = (ItemSet.Entry) pivotslot;
                continue;
            }
            FormulaTokenList pivotfield = (FormulaTokenList) pivotslot;
            CacheField cachefield = pivotfield.getBifStorage();
            // Fields up to the first collapsed item take the record's item, as do all fields when
            // ownerIndex is set; deeper fields take their default state, so records that differ
            // only below a collapse share one group.
            if (!collapsed || hasOwnerIndex()) {
                depth++;
                last = i1;
                int index = record.getValue(cachefield.getLegacyNewIndex()).getLegacyNewIndex();
                PivotItem pivotitem = pivotfield.getTokenByIndex(index);
                valuelist.set(i1, pivotitem);
                // A record is hidden only by an item that is both hidden and kept hidden.
                if (pivotitem.isHidden() && pivotitem.isKeptHidden())
                    hidden = true;
                // belowCollapsed can only be set when ownerIndex lets fields past a collapse be
                // filled.
                if (!collapsed)
                    collapsed = pivotitem.isCollapsed();
                else
                    belowCollapsed = true;
            } else {
                valuelist.set(i1, pivotslot.getDefaultState());
            }
        }

        if (entry == null) {
            PivotGroup pivotgroup = buildGroup(depth, last, valuelist, hidden, belowCollapsed, false, expandAll);
            resultList.add(pivotgroup);
        } else {
            // With a data slot, one group is built for each data item in turn; the others remain
            // reachable through groups and the cache.
            int dataIndex = entry.getLegacyNewIndex();
            int itemCount = entry.count();
            for (int i2 = 0; i2 < itemCount; i2++) {
                valuelist.set(dataIndex, entry.itemAt(i2));
                PivotGroup pivotgroup = buildGroup(depth, last, valuelist, hidden, belowCollapsed, false, expandAll);
                if (i2 == 0)
                    resultList.add(pivotgroup);
            }

        }
        return resultList;
    }

    // Sets each group's level to the length of the node prefix it shares with the previous group.
    private void assignLevels() {
        // An empty list needs no levels.
        int i = groups.size();
        if (i == 0)
            return;

        boolean removed = false;
        PivotGroup last = null;
        for (int idx = 0; idx < i; idx++) {
            PivotGroup cur = groups.get(idx);
            int level = 0;
            if (last != null) {
                // Levels stop at the first grand total, so it and the groups after it keep their
                // previous levels.
                if (cur.isGrandTotal())
                    break;

                // Adjacent outline headers get the deepest level, size() - 1.
                if (cur.isOutlineHeader() && last.isOutlineHeader()) {
                    level = size() - 1;
                } else {
                    // The second of two adjacent blank lines is removed, and last stays on the
                    // first, so a run of blanks shrinks to one.
                    if (last.isBlankLine() && cur.isBlankLine()) {
                        groups.set(idx, null);
                        removed = true;
                        continue;
                    }

                    // A non-item group's deepest node is left out of the prefix comparison.
                    int lastTop = last.getDepth() - (last.isItemGroup() ? 0 : 1);
                    int curTop = cur.getDepth() - (cur.isItemGroup() ? 0 : 1);
                    int limit = (lastTop <= curTop ? lastTop : curTop);

                    int prefix = 0;
                    // Nodes are compared by identity; item groups (A, X, q) then (A, Y, r) at
                    // depth 3 give limit 3 and level 1.
                    while (prefix < limit) {
                        if (cur.getNode(prefix) != last.getNode(prefix))
                            break;
                        level++;
                        prefix++;
                    }
                }
            }

            last = cur;
            last.setLevel(level);
        }

        if (removed) {
            groups.compact(0);
            i = groups.size();
            removed = false;
        }

        // a blank line in front of the trailing hidden grand totals is removed
        int k = 1;
        // Steps back over trailing hidden grand totals to find the group in front of them.
        last = groups.get(i - k);
        while (last.isGrandTotal() && last.isHidden() && k < i) {
            k++;
            last = groups.get(i - k);
        }

        if (last != null && last.isBlankLine()) {
            groups.set(i - k, null);
            removed = true;
        }
        if (removed)
            groups.compact(0);
    }

    /**
     * Packs the list and assigns levels. When the list is empty and grand totals are on for this
     * orientation, it adds a depth-0 grand total with every field at its first item, one per data
     * item when the area holds the data slot.
     */
    public void finishGroups() {
        groups.pack();
        assignLevels();
        ItemSet itemset = getSheet().getDataItems();
        if (groupCount() != 0 || !(isRowMode() ? getSheet().hasRowGrandTotals() : getSheet().hasColumnGrandTotals()))
            return;
        int dataCount = itemset.size();
        ValueList valuelist = altBuf;
        if (!isFlagged()) {
            // altBuf has one entry per slot; the data slot keeps the value set for the current
            // data item.
            int j = valuelist.size();
            do {
                if (j-- <= 0)
                    break;
                AbstractDrawingObject pivotslot = componentAt(j);
                if (!pivotslot.isDataSlot())
                    valuelist.set(j, ((FormulaTokenList) pivotslot).getTokenAtIndex(0));
            } while (true);
            addGroupAt((short) 13, 0, false, false, valuelist);
        } else {
            for (int k = 0; k < dataCount; k++) {
                ChartSeriesValue dataitem = itemset.getDataItem(k);
                valuelist.set(getPivotIndex(), dataitem);
                int l = valuelist.size();
                do {
                    if (l-- <= 0)
                        break;
                    AbstractDrawingObject pivotslot = componentAt(l);
                    if (!pivotslot.isDataSlot())
                        valuelist.set(l, ((FormulaTokenList) pivotslot).getTokenAtIndex(0));
                } while (true);
                addGroupAt((short) 13, 0, false, false, valuelist);
            }

        }
    }

    /**
     * The group count, or a fixed row or column count when there are no groups.
     */
    public int displayCount() {
        int i = groupCount();
        if (i == 0)
            return isRowMode() ? 12 : 5;
        else
            return i;
    }

    public int groupCount() {
        return groups.size();
    }

    /**
     * Counts the groups whose hidden flag is clear.
     */
    public int visibleGroupCount() {
        int i = groupCount();
        int j = 0;
        for (int k = 0; k < i; k++)
            if (!groups.get(k).isHidden())
                j++;

        return j;
    }

    public PivotGroup getGroup(int index) {
        return groups.get(index);
    }

    /**
     * Reads the node that the given slot holds in group index.
     */
    public FormulaOperand nodeAt(AbstractDrawingObject pivotslot, int index) {
        PivotGroup pivotgroup = getGroup(index);
        return pivotgroup.getNode(indexOf(pivotslot));
    }

    @Override
    protected boolean checkRegion(int row1, int col1, int row2, int col2) throws PivotException {
        if (!getVisibleRect().covers(row1, col1, row2, col2))
            return false;
        if (row1 != row2 && col1 != col2)
            throw new PivotException(PivotException.CANNOT_EDIT);
        if (secondary != null && secondary.getRect().contains(row1, col1)) {
            FormulaTokenList pivotfield = (FormulaTokenList) locate(row1, col1);
            if (pivotfield == null)
                throw new PivotException(PivotException.CANNOT_EDIT);
        } else {
            CellRect cellrect = primary.getRect();
            int index = primary.byColumn() ? col1 - cellrect.getCol1() : row1 - cellrect.getRow1();
            int pos = primary.byColumn() ? row1 - cellrect.getRow1() : col1 - cellrect.getCol1();
            PivotGroup pivotgroup = groups.get(index);
            if (pivotgroup.isBlankLine() || pivotgroup.isOutlineHeader() || pos < pivotgroup.getLevel())
                throw new PivotException(PivotException.CANNOT_EDIT);
            FormulaOperand pivotnode = pivotgroup.getNode(pos);
            if (pivotnode.isBlank())
                throw new PivotException(PivotException.CANNOT_EDIT);
            if ((pivotgroup.isGrandTotal() || pivotgroup.isSubtotal()) && pos != pivotgroup.getDepth() - 1)
                throw new PivotException(PivotException.CANNOT_EDIT);
        }
        return true;
    }

    @Override
    protected boolean acceptCell(int row, int col, CellRefResult cellrefresult) throws SheetException, PivotException, ValidationException, BookException {
        if (!cellrefresult.isPlainValue())
            throw new PivotException(PivotException.INVALID_VALUE);
        SheetImpl sheet = getSheet();
        ArrayFormula text = getScratch();
        cellrefresult.getValue().formatText(text, getSheet().getCacheOwner());
        if (text.isEmpty())
            throw new PivotException(PivotException.EMPTY_VALUE);
        CellRect cellrect = primary.getRect();
        if (cellrect.contains(row, col)) {
            int index = primary.byColumn() ? col - cellrect.getCol1() : row - cellrect.getRow1();
            int pos = primary.byColumn() ? row - cellrect.getRow1() : col - cellrect.getCol1();
            PivotGroup pivotgroup = groups.get(index);
            FormulaOperand pivotnode = pivotgroup.getNode(pos);
            int dataIndex = getPivotIndex();
            boolean hasData = dataIndex != -1;
            // In the data slot, a new name renames the data item; a name already used by another
            // data item moves that item to this one's position.
            if (hasData && pos == dataIndex) {
                ChartSeriesValue dataitem = (ChartSeriesValue) pivotnode;
                ItemSet itemset = sheet.getDataItems();
                int found = itemset.find(text);
                if (found == -1) {
                    dataitem.setName(text);
                } else if (dataitem != itemset.getDataItem(found)) {
                    itemset.move(found, itemset.indexOf(dataitem));
                }
            } else if (pivotgroup.isGrandTotal()) {
                sheet.setGrandTotalCaption(text.toString());
            } else if (pivotgroup.isSubtotal()) {
                ((FormulaTokenList) locate(row, col)).setSubtotalCaption(text.toString());
            } else {
                // A new item name renames the item; an existing name moves that other item to
                // where this item's state sits.
                PivotItem pivotitem = (PivotItem) pivotnode;
                FormulaTokenList pivotfield = (FormulaTokenList) locate(row, col);
                int found = pivotfield.findItem(text);
                if (found == -1) {
                    pivotitem.setName(text);
                } else {
                    PivotItem other = pivotfield.getTokenAtIndex(found);
                    if (pivotitem != other) {
                        other.moveTo(pivotfield.findState((FormulaOperand) pivotitem));
                    }
                }
            }
        } else
            if (secondary != null) {
                CellRect header = secondary.getRect();
                FormulaTokenList pivotfield = (FormulaTokenList) locate(row, col);
                int position = secondary.byColumn() ? row - header.getRow1() : col - header.getCol1();
                int found = sheet.findField(text);
                if (found == -1) {
                    ItemSet.Entry entry = sheet.getDataEntry();
                    if (entry.getProperties().compareWith(getSheet().getCacheOwner(), text, true) == 0)
                        if (entry.getParent() == null)
                            throw new ValidationException(ValidationException.DATA_NOT_PLACED);
                        else
                            insert(null, entry, position);
                    else
                        pivotfield.setName(text);
                } else {
                    FormulaTokenList other = sheet.getField(found);
                    if (other != pivotfield)
                        insert(null, other, position);
                }
            }
        return true;
    }

    /**
     * Finds the group for a data item plus a set of (field, item) pairs, returning -1 when there
     * is none or the match is ambiguous. Requested fields are spread by slot position, and depth
     * is the deepest requested slot, counting the data slot. A single matching total wins;
     * otherwise a subtotal or grand total is chosen.
     */
    protected int findGroupIndex(ChartSeriesValue dataitem, DrawingList slots, ItemList items) {
        if (slotBuf == null)
            slotBuf = new DrawingList();
        if (itemBuf == null)
            itemBuf = new ItemList();
        slotBuf.reset();
        itemBuf.reset();
        int dataIndex = getPivotIndex();
        boolean hasData = dataIndex > -1;
        slotBuf.setSize(size(), true);
        itemBuf.setSize(size(), true);
        int depth = 0;
        boolean allLabeled = true;
        // A data slot raises depth to include it and stops the all-labeled shortcut.
        if (hasData) {
            slotBuf.set(dataIndex, getSheet().getDataEntry());
            allLabeled = false;
            depth = dataIndex + 1;
        }
        for (int k = 0; k < slots.size(); k++) {
            FormulaTokenList pivotfield = (FormulaTokenList) slots.get(k);
            // Fields that belong to other areas are ignored.
            if (pivotfield.getParent() == this) {
                int l = indexOf(pivotfield);
                slotBuf.set(l, pivotfield);
                itemBuf.set(l, items.get(k));
                if (l + 1 > depth)
                    depth = l + 1;
                if (!pivotfield.showsItemLabels())
                    allLabeled = false;
            }
        }

        // With no requested slots, labeled fields cannot make subtotals match.
        if (depth == 0)
            allLabeled = false;
        int count = groupCount();
        int found = -1;
        boolean totalFound = false;
        boolean subtotalFound = false;
        boolean[] open = new boolean[size()];
        for (int k1 = 0; k1 < size(); k1++)
            open[k1] = true;

        for (int l1 = 0; l1 < count; l1++) {
            PivotGroup pivotgroup = groups.get(l1);
            // A block total at exactly the requested depth that matches the items.
            boolean total = isTotalGroup(pivotgroup) && pivotgroup.getDepth() == depth && pivotgroup.matches(dataitem, itemBuf, hasData);
            // A single-function subtotal, or any group when all requested fields show labels,
            // matching the items at the requested depth or under a data slot.
            boolean subtotal = (pivotgroup.isSubtotal() && pivotgroup.getFunctionCount() == 1 || allLabeled) && (hasData || depth == pivotgroup.getDepth()) && pivotgroup.matches(dataitem, itemBuf, hasData);
            // A grand total for the given data item, allowed only while no total or subtotal has
            // claimed the result, or, with a data slot, after the earlier claim became ambiguous.
            boolean grandTotal = isGrandTotalGroup(pivotgroup) && (hasData || depth == 0) && (!hasData || dataitem == getSheet().getDataItems().getDataItem(pivotgroup.getDataIndex())) && (!totalFound || hasData && totalFound && found == -1) && (!subtotalFound || hasData && subtotalFound && found == -1);
            if (total) {
                // A second matching total makes the answer ambiguous.
                if (totalFound) {
                    found = -1;
                } else {
                    totalFound = true;
                    found = l1;
                }
                continue;
            }
            if (subtotal) {
                // Once a total matched, a subtotal closes its depth; otherwise the first matching
                // subtotal per open depth is taken, and a later match at a closed depth after a
                // subtotal clears the result.
                if (totalFound && (!hasData || !totalFound || found != -1))
                    open[pivotgroup.getDepth() - 1] = false;
                else
                    if (open[pivotgroup.getDepth() - 1]) {
                        if (found == -1) {
                            subtotalFound = true;
                            found = l1;
                            open[pivotgroup.getDepth() - 1] = false;
                        }
                    } else
                        if (subtotalFound)
                            found = -1;
            } else
                if (grandTotal)
                    found = l1;
        }

        return found;
    }

    /**
     * True for an item group that spans every slot, whose deepest field item is collapsed, or
     * whose deepest field is an outline field with its own header row.
     */
    protected boolean isTotalGroup(PivotGroup pivotgroup) {
        if (pivotgroup.isItemGroup() && size() != 0) {
            if (pivotgroup.getDepth() == size())
                return true;
            int i = pivotgroup.getDepth() - 1;
            // When the deepest slot is the data slot, steps back past it and any blank nodes to
            // the last real field.
            if (isFlagged() && componentAt(i).isDataSlot()) {
                do
                    i--;
                while (pivotgroup.getNode(i).isBlank());
            }
            if (((PivotItem) pivotgroup.getNode(i)).isCollapsed())
                return true;
            if (((FormulaTokenList) componentAt(i)).isOutline())
                return showsHeaderRow((FormulaTokenList) componentAt(i));
            else
                return false;
        } else {
            return false;
        }
    }

    /**
     * True for a visible-kind item group with a number other than -1 that closes a block: it
     * reaches the last slot, ends on a non-item node, has no details or ends on a collapsed item.
     */
    protected boolean isBlockEnd(PivotGroup pivotgroup) {
        int i = pivotgroup.getDepth() - 1;
        return pivotgroup.isItemGroup() && !pivotgroup.isSuppressed() && size() != 0 && pivotgroup.getNumber() != -1 && (i == size() - 1 || !(pivotgroup.getNode(i) instanceof PivotItem) || !pivotgroup.hasDetails() || ((PivotItem) pivotgroup.getNode(i)).isCollapsed());
    }

    /**
     * Like isBlockEnd, but it also holds for an area with no slots or with only the data slot.
     */
    protected boolean isBlockTotal(PivotGroup pivotgroup) {
        int i = pivotgroup.getDepth() - 1;
        return pivotgroup.isItemGroup() && !pivotgroup.isSuppressed() && pivotgroup.getNumber() != -1 && (size() == 0 || size() == 1 && componentAt(0).isDataSlot() || i == size() - 1 || !(pivotgroup.getNode(i) instanceof PivotItem) || !pivotgroup.hasDetails() || ((PivotItem) pivotgroup.getNode(i)).isCollapsed());
    }

    /**
     * True for a shown, numbered item group that ends on an expanded item with details, which is a
     * block with more groups below it.
     */
    protected boolean isOpenBlock(PivotGroup pivotgroup) {
        int i = pivotgroup.getDepth() - 1;
        return !pivotgroup.isHidden() && pivotgroup.isItemGroup() && size() != 0 && pivotgroup.getNumber() != -1 && (pivotgroup.getNode(i) instanceof PivotItem) && pivotgroup.hasDetails() && !((PivotItem) pivotgroup.getNode(i)).isCollapsed();
    }

    /**
     * An item group also counts as a grand total when the area has no slots.
     */
    protected boolean isGrandTotalGroup(PivotGroup pivotgroup) {
        return pivotgroup.isGrandTotal() || pivotgroup.isItemGroup() && size() == 0;
    }

    /**
     * Returns the first slot in [from, to) holding a collapsed item, or the list size when none
     * does.
     */
    private int firstCollapsedIn(ValueList valuelist, int from, int to) {
        int k = valuelist.size();
        for (int l = from; l < to; l++) {
            FormulaOperand pivotnode = valuelist.get(l);
            if (pivotnode.isBlank() || !(pivotnode instanceof PivotItem) || !((PivotItem) pivotnode).isCollapsed())
                continue;
            k = l;
            break;
        }

        return k;
    }

    /**
     * Walks every combination of usable items, one slot per recursion level, writing each item's
     * value into the record at its cache field. It calls collectGroups at the last slot. The data
     * slot passes straight through; items that are hidden, deleted, have no data or have no
     * formula value are skipped.
     */
    private void enumerateRecords(SheetImpl.Record record, ValueList valuelist, int index, boolean expandAll) {
        PivotItem pivotitem = null;
        if (componentAt(index).isDataSlot()) {
            if (index == size() - 1) {
                collectGroups(record, getSheet().getDataItems().size(), expandAll);
            } else {
                enumerateRecords(record, valuelist, index + 1, expandAll);
            }
        } else {
            FormulaTokenList pivotfield = (FormulaTokenList) componentAt(index);
            for (int j = 0; j < pivotfield.itemCount(); j++) {
                pivotitem = ((FormulaTokenList) componentAt(index)).getTokenAtIndex(j);
                // The item is placed in valuelist before the skip test, so rangeFilter sees the
                // current prefix.
                valuelist.set(index, pivotitem);
                if (pivotitem.isHidden() || pivotitem.isDeleted() || pivotitem.hasNoData() || pivotitem.getFormulaValue() == null)
                    continue;
                // With data items present, rangeFilter prunes a prefix before descending.
                if (!noItems) {
                    if (rangeFilter.accepts(this, valuelist, index)) {
                        record.set(pivotfield.getBifStorage().getLegacyNewIndex(), pivotitem.getFormulaValue());
                        if (index == size() - 1) {
                            collectGroups(record, getSheet().getDataItems().size(), expandAll);
                        } else {
                            enumerateRecords(record, valuelist, index + 1, expandAll);
                        }
                    }
                    continue;
                }
                record.set(pivotfield.getBifStorage().getLegacyNewIndex(), pivotitem.getFormulaValue());
                if (index == size() - 1) {
                    collectGroups(record, getSheet().getDataItems().size(), expandAll);
                } else {
                    enumerateRecords(record, valuelist, index + 1, expandAll);
                }
            }

        }
    }

    /**
     * Adds groups for items without data. If the sheet's area of this orientation has formula
     * items, every item combination is first enumerated to create their groups. Then, after each
     * item group, the missing items of each slot from its deepest level up to its shared level are
     * inserted, combined with every combination of the deeper slots.
     */
    public void addMissingItems(boolean expandAll) {
        ItemSet itemset = getSheet().getDataItems();
        if (rangeFilter == null) {
            rangeFilter = new RangeFilter.Check(getSheet());
        }
        ValueList valuelist = new ValueList();
        valuelist.setSize(size(), false);
        int[] positions = new int[size()];
        // The sheet's own row or column area decides, by its ownerIndex, whether full enumeration
        // runs.
        PivotArea pivotarea = isRowMode() ? getSheet().getRowArea() : getSheet().getColumnArea();
        noItems = itemset.size() == 0;
        if (isFlagged()) {
            valuelist.set(getPivotIndex(), itemset.getDataItem(0));
        }
        if (pivotarea.ownerIndex >= 0 && size() > 0) {
            SheetImpl.Record record = new SheetImpl.Record();
            record.setSize(getSheet().getCacheFieldCount(), true);
            enumerateRecords(record, valuelist, 0, expandAll);
            finishGroups();
        }
        int groupTotal = groups.size();
        int dataCount = itemset.size();
        ItemList[] missing = new ItemList[size()];
        // firstFiltered is the first auto-show slot; collapse checks for missing items start
        // there.
        int firstFiltered = size();
        for (int l = 0; l < size(); l++) {
            missing[l] = new ItemList();
            if (!componentAt(l).isDataSlot()) {
                FormulaTokenList pivotfield = (FormulaTokenList) componentAt(l);
                if (l < firstFiltered && pivotfield.isAutoShow()) {
                    firstFiltered = l;
                }
                int itemCount = pivotfield.itemCount();
                for (int l1 = 0; l1 < itemCount; l1++) {
                    PivotItem pivotitem = pivotfield.getTokenAtIndex(l1);
                    // Missing means no data and either not hidden, or hidden but kept hidden.
                    if (pivotitem.hasNoData() && (!pivotitem.isHidden() || pivotitem.isKeptHidden())) {
                        missing[l].add(pivotitem);
                    }
                }

            }
        }

        boolean started = false;
        int previous = -2;
        int previousEnd = -2;
        for (int k1 = 0; k1 < groupTotal; k1++) {
            PivotGroup pivotgroup = groups.get(k1);
            if (!pivotgroup.isItemGroup() || size() == 0 || pivotgroup.isBlankLine())
                continue;
            // The first group scans down to -1 so missing items of slot 0 are inserted; later
            // groups stop at their shared level.
            int low = started ? pivotgroup.getLevel() : -1;
            // When the previous item group ended shallower, low drops one; a previous end of 0
            // with this depth 3 and level 1 gives low 0.
            if (previous == k1 - 1 && previousEnd < pivotgroup.getDepth() - 1 && low > 0)
                low--;
            int high = pivotgroup.getDepth() - 1;
            // A group ending on the data slot has high moved back past the blank slots before it.
            if (componentAt(high).isDataSlot() && high > 0 && pivotgroup.getNode(high - 1).isBlank()) {
                for (high--; high > 0 && pivotgroup.getNode(high - 1).isBlank(); high--)
                    ;
            }
            started = true;
            previous = k1;
            previousEnd = pivotgroup.getDepth() - 1;
            for (int k3 = high; k3 >= low; k3--) {
                // Missing items of slot k3 + 1 are inserted after the prefix 0..k3 taken from the
                // current group.
                if (k3 < size() - 1 && missing[k3 + 1].size() > 0) {
                    for (int l2 = 0; l2 <= k3; l2++) {
                        valuelist.set(l2, pivotgroup.getNode(l2));
                    }

                    for (int i2 = 0; i2 < missing[k3 + 1].size(); i2++) {
                        valuelist.set(k3 + 1, missing[k3 + 1].get(i2));
                        // When the missing slot is the last one, a single group is built, subject
                        // to rangeFilter when data items exist.
                        if (k3 == size() - 2) {
                            int collapsedAt = firstCollapsedIn(valuelist, firstFiltered, k3 + 2);
                            int last = k3 + 1;
                            // last excludes the data slot from the filter depth and buildGroup's
                            // field range.
                            if (isFlagged() && getPivotIndex() == last) {
                                last--;
                            }
                            if (dataCount == 0 || rangeFilter.accepts(this, valuelist, last)) {
                                buildGroup(k3 + 2, last, valuelist, false, k3 + 1 >= collapsedAt, true, expandAll);
                            }
                            continue;
                        }
                        // positions acts as an odometer over the slots after the missing item,
                        // with -1 meaning not started.
                        for (int l3 = 0; l3 < size(); l3++) {
                            positions[l3] = -1;
                        }

                        // walks all item combinations of the slots after the missing item
                        int j4 = k3 + 2;
                        while (j4 > k3 + 1) {
                            AbstractDrawingObject pivotslot = componentAt(j4);
                            if (pivotslot.isDataSlot()) {
                                // The data slot steps through the data items; past the end it
                                // backs up one slot.
                                int next = ++positions[j4];
                                if (next < dataCount) {
                                    valuelist.set(j4, getSheet().getDataItems().getDataItem(next));
                                    if (j4 < size() - 1) {
                                        positions[++j4] = -1;
                                        continue;
                                    }
                                    int collapsedAt = firstCollapsedIn(valuelist, firstFiltered, j4 + 1);
                                    int last = j4;
                                    if (isFlagged() && getPivotIndex() == last) {
                                        last--;
                                    }
                                    if (dataCount != 0 && !rangeFilter.accepts(this, valuelist, last)) {
                                        continue;
                                    }
                                    buildGroup(j4 + 1, last, valuelist, false, j4 >= collapsedAt, true, expandAll);
                                } else {
                                    --j4;
                                    positions[j4 + 1] = -1;
                                }
                                continue;
                            }
                            FormulaTokenList pivotfield = (FormulaTokenList) pivotslot;
                            // A field advances to the index nextMissingItem gives after its
                            // current position, and backs up on -1.
                            int nextItem = pivotfield.nextMissingItem(positions[j4]);
                            if (nextItem == -1) {
                                --j4;
                                positions[j4 + 1] = -1;
                                continue;
                            }
                            positions[j4] = nextItem;
                            valuelist.set(j4, pivotfield.getTokenAtIndex(nextItem));
                            // Deeper slots restart; only a full combination reaching the last slot
                            // builds a group.
                            if (j4 < size() - 1) {
                                positions[++j4] = -1;
                                continue;
                            }
                            int collapsedAt = firstCollapsedIn(valuelist, firstFiltered, j4 + 1);
                            int last = j4;
                            if (isFlagged() && getPivotIndex() == last) {
                                last--;
                            }
                            if (dataCount != 0 && !rangeFilter.accepts(this, valuelist, last)) {
                                continue;
                            }
                            buildGroup(j4 + 1, last, valuelist, false, j4 >= collapsedAt, true, expandAll);
                        }
                    }

                }
            }

        }

        // Empties the local node list before returning.
        valuelist.reset();
    }

    /**
     * Keeps visible groups in their order, plus hidden grand totals when keepGrandTotals is set,
     * then truncates the list and reassigns levels.
     */
    public void removeEmpty(boolean keepGrandTotals) {
        int i = groupCount();
        int j = 0;
        for (int k = 0; k < i; k++) {
            PivotGroup pivotgroup = groups.get(k);
            if (!pivotgroup.isHidden() || keepGrandTotals && pivotgroup.isGrandTotal()) {
                groups.set(j++, pivotgroup);
            }
        }

        groups.setSize(j, false);
        assignLevels();
    }

    /**
     * Runs only when a hidden item is referenced by a cache formula; a group is dropped if any
     * item node before its first blank is hidden, and data-item nodes are ignored.
     */
    public void removeInvalid() {
        if (!hasInvalid)
            return;
        int i = groupCount();
        int j = 0;
        for (int k = 0; k < i; k++) {
            PivotGroup pivotgroup = groups.get(k);
            boolean hidden = false;
            for (int l = 0; l < pivotgroup.getDepth(); l++) {
                FormulaOperand pivotnode = pivotgroup.getNode(l);
                if (pivotnode.isBlank()) {
                    break;
                }
                if (!pivotnode.isDataItem() && ((PivotItem) pivotnode).isHidden()) {
                    hidden = true;
                    break;
                }
            }

            if (!hidden) {
                groups.set(j++, pivotgroup);
            }
        }

        groups.setSize(j, false);
        assignLevels();
    }

    /**
     * For slots that show all items, fills the gaps between consecutive block-end groups with the
     * missing combinations; positions holds the item index per slot already covered. Before each
     * group, show-all slots deeper than the first advancing slot are finished. Skipped indices of
     * each slot up to the group's own are then emitted, and remaining items are emitted after the
     * last group.
     */
    public void addShowAllItems(boolean expandAll) {
        int i = 0;
        boolean[] showAll = new boolean[size()];
        for (int j = 0; j < size(); j++) {
            if (componentAt(j).showsAllItems()) {
                showAll[j] = true;
                i = 1;
            }
        }

        if (i == 0) {
            return;
        }
        int[] positions = new int[size()];
        for (int k = 0; k < size(); k++) {
            positions[k] = -1;
        }

        int count = groupCount();
        int started = 0;
        for (int j1 = 0; j1 < count; j1++) {
            PivotGroup pivotgroup = groups.get(j1);
            if (!isBlockEnd(pivotgroup)) {
                continue;
            }
            if (started != 0) {
                int i2;
                for (i2 = 0; i2 < pivotgroup.getDepth(); i2++) {
                    FormulaOperand pivotnode = pivotgroup.getNode(i2);
                    // i2 is the first slot where the group moves past the recorded position, or
                    // holds a blank or null node.
                    if (pivotnode == null || pivotnode.isBlank() || positions[i2] < pivotnode.getLegacyNewIndex()) {
                        break;
                    }
                }

                int k1;
                for (k1 = size() - 1; k1 > i2; k1--) {
                    AbstractDrawingObject pivotslot = componentAt(k1);
                    if (positions[k1] == -1 || !pivotslot.showsAllItems()) {
                        continue;
                    }
                    // A data-sorted field is marked finished without emitting any items.
                    if (!pivotslot.isDataSlot() && ((FormulaTokenList) pivotslot).isSortedByData()) {
                        positions[k1] = ((FormulaTokenList) pivotslot).itemCount();
                        continue;
                    }
                    FormulaTokenList pivotfield = (FormulaTokenList) pivotslot;
                    while (++positions[k1] < pivotfield.itemCount()) {
                        addCombinations(positions, k1, expandAll);
                    }

                }

                // Slots deeper than the stopping slot are reset for the next block.
                k1++;
                for (; k1 < size(); k1++) {
                    positions[k1] = -1;
                }

            }
            started = 1;
            for (int l1 = 0; l1 < pivotgroup.getDepth(); l1++) {
                AbstractDrawingObject pivotslot = componentAt(l1);
                if (positions[l1] < pivotgroup.getNode(l1).getLegacyNewIndex()) {
                    // Skipped indices are emitted only for show-all slots that are not
                    // data-sorted; other slots jump straight to the group's index.
                    if (pivotslot.showsAllItems() && (pivotslot.isDataSlot() || !((FormulaTokenList) pivotslot).isSortedByData())) {
                        while (positions[l1] + 1 < pivotgroup.getNode(l1).getLegacyNewIndex()) {
                            positions[l1]++;
                            addCombinations(positions, l1, expandAll);
                        }

                        positions[l1]++;
                    } else {
                        positions[l1] = pivotgroup.getNode(l1).getLegacyNewIndex();
                    }
                    if (l1 < size() - 1) {
                        positions[l1 + 1] = -1;
                    }
                }
            }

        }

        // After the last group, every started show-all slot emits its remaining items.
        for (int k1 = size() - 1; k1 >= 0; k1--) {
            if (positions[k1] == -1 || !componentAt(k1).showsAllItems()) {
                continue;
            }
            FormulaTokenList pivotfield = (FormulaTokenList) componentAt(k1);
            for (; ++positions[k1] < pivotfield.itemCount(); ) {
                addCombinations(positions, k1, expandAll);
            }
        }

        finishGroups();
    }

    /**
     * Emits groups for the combination in positions, recursing into every item of the next slot
     * until the last slot or a collapsed item. Items that are hidden, have no data or have no
     * formula value end the branch. When the data slot lies deeper than index, the slots between
     * take defaults and one group is built per data item.
     */
    private void addCombinations(int[] positions, int index, boolean expandAll) {
        PivotItem pivotitem = null;
        if (!componentAt(index).isDataSlot()) {
            pivotitem = ((FormulaTokenList) componentAt(index)).getTokenAtIndex(positions[index]);
            if (pivotitem.isHidden() || pivotitem.hasNoData() || pivotitem.getFormulaValue() == null) {
                return;
            }
        }
        if (index != size() - 1 && (pivotitem == null || !pivotitem.isCollapsed())) {
            if (componentAt(index + 1).isDataSlot()) {
                ItemSet itemset = getSheet().getDataItems();
                for (int i2 = 0; i2 < itemset.size(); i2++) {
                    positions[index + 1] = i2;
                    addCombinations(positions, index + 1, expandAll);
                }

            } else {
                FormulaTokenList pivotfield = (FormulaTokenList) componentAt(index + 1);
                for (int j1 = 0; j1 < pivotfield.itemCount(); j1++) {
                    positions[index + 1] = j1;
                    addCombinations(positions, index + 1, expandAll);
                }

            }
        } else {
            ValueList valuelist = valueBuf;
            for (int k = 0; k <= index; k++) {
                if (componentAt(k).isDataSlot()) {
                    valuelist.set(k, getSheet().getDataItems().getDataItem(positions[k]));
                } else {
                    valuelist.set(k, ((FormulaTokenList) componentAt(k)).getTokenAtIndex(positions[k]));
                }
            }

            resultList.clear();
            if (isFlagged() && getPivotIndex() > index) {
                int dataIndex = getPivotIndex();
                for (int l1 = index + 1; l1 < dataIndex; l1++) {
                    valuelist.set(l1, componentAt(l1).getDefaultState());
                }

                for (int i1 = 0; i1 < getSheet().getDataItems().size(); i1++) {
                    valuelist.set(dataIndex, getSheet().getDataItems().getDataItem(i1));
                    buildGroup(dataIndex + 1, index, valuelist, false, false, false, expandAll);
                }

            } else {
                buildGroup(index + 1, index, valuelist, false, false, false, expandAll);
            }
        }
    }

    public void sortGroups() {
        // Reorders the live list by each group's stored index.
        groups.sortByIndex();
    }

    /**
     * Adds per-item subtotal groups for the last field when it has item subtotals: other field
     * slots take their default state, each subtotaled visible item goes in the last slot, and one
     * total group is added per enabled function, and per data item when the area holds the data
     * slot.
     */
    public void addFieldSubtotals() {
        int i = size();
        // Needs at least two slots, a field in the last slot, and not just the data slot plus one
        // field.
        if (i < 2)
            return;
        AbstractDrawingObject pivotslot = componentAt(i - 1);
        if (pivotslot.isDataSlot() || i == 2 && componentAt(0).isDataSlot())
            return;
        FormulaTokenList pivotfield = (FormulaTokenList) pivotslot;
        if (!pivotfield.hasItemSubtotals())
            return;
        ValueList valuelist = altBuf;
        for (int j = i - 1; --j >= 0; )
            if (j != pivotIndex)
                valuelist.set(j, componentAt(j).getDefaultState());

        ItemSet itemset = getSheet().getDataItems();
        int dataCount = itemset.size();
        for (int l = 0; l < pivotfield.itemCount(); l++) {
            PivotItem pivotitem = pivotfield.getTokenAtIndex(l);
            if (pivotitem.isHidden() || pivotitem.isDeleted())
                continue;
            if (!pivotitem.isSubtotaled())
                continue;
            for (int i1 = 0; i1 < 11; i1++) {
                valuelist.set(i - 1, pivotitem);
                if (pivotfield.isSubtotalEnabled(i1))
                    if (isFlagged()) {
                        for (int j1 = 0; j1 < dataCount; j1++) {
                            valuelist.set(getPivotIndex(), itemset.getDataItem(j1));
                            addGroup(PivotGroup.kindOf(i1), true, i, false, valuelist);
                        }

                    } else {
                        addGroup(PivotGroup.kindOf(i1), true, i, false, valuelist);
                    }
            }

        }

    }

    /**
     * Fills levels, one entry per group, so that each run of item groups gets the running maximum
     * level seen so far; non-item entries are left unchanged. Inputs 1 and 3 for two item groups,
     * then a subtotal and then an item group, give 3, 3, unchanged, 3.
     */
    public void fillLevels(int[] levels) {
        int i = 0;
        int j = 0;
        int k = levels.length <= groupCount() ? levels.length : groupCount();
        for (int l = 0; l < k; l++) {
            if (groups.get(l).isItemGroup()) {
                if (levels[l] > j)
                    j = levels[l];
                continue;
            }
            if (i < l) {
                do
                    levels[i] = j;
                while (++i < l);
            }
            i = l + 1;
        }

        // Entries past the group count also receive the running maximum.
        if (i < levels.length) {
            do {
                levels[i] = j;
                i++;
            } while (i < levels.length);
        }
    }

    /**
     * Adds the slot but drops any BookException, so a rejected slot is simply left out.
     */
    public void tryApply(AbstractDrawingObject pivotslot) {
        try {
            add(pivotslot);
        } catch (BookException ignored) {
        }
    }

    /**
     * Creates an uncached, unnumbered group of the given kind with every slot at its default
     * state.
     */
    public PivotGroup createGroup(int kind) {
        PivotGroup pivotgroup = newGroupAt(0, (short) kind, 0);
        for (int j = 0; j < size(); j++)
            pivotgroup.addNode(componentAt(j).getDefaultState());

        return pivotgroup;
    }

    public void propagate() {
        // Binds every group to this area.
        for (int i = 0; i < groupCount(); i++)
            getGroup(i).bind(this);

    }

    /**
     * Sorts the owner's blocks by data totals for each data-sorted field and hides blocks beyond
     * the field's top count. All work happens in the constructor, and results go back to the owner
     * through hidden flags and removeEmpty.
     */
    public static class Sorter extends SortableList {

        /**
         * Area whose groups are sorted in place.
         */
        private PivotArea owner;
        /**
         * Typed view of the list's backing array, kept current by setArray.
         */
        private PivotGroup[] groups;
        /**
         * Sort total per group, filled by computeTotals and read by each group's stored index.
         */
        private double[] totals;
        /**
         * Slot position of the field being sorted, read by compare and markRange.
         */
        private int level;
        /**
         * Compare mode: true orders by totals, false restores the stored-index order.
         */
        private boolean sorted;
        SortScratch buffer;

        /**
         * Puts the owner's groups in stored-index order and computes a total for each group whose
         * deepest field is data-sorted; other entries stay 0.0.
         */
        private void computeTotals() {
            owner.sortGroups();
            int count = owner.groupCount();
            totals = new double[count];
            ItemSet itemset = owner.getSheet().getDataItems();
            for (int j = 0; j < count; j++) {
                int index = rowEndIndex(owner.getGroup(j));
                FormulaTokenList pivotfield = (FormulaTokenList) owner.componentAt(index);
                if (pivotfield.isSortedByData()) {
                    ChartSeriesValue dataitem = pivotfield.getAlternateOwner();
                    // The total comes from the item set for the group's number, the sort item's
                    // source field, its function code and the descending flag.
                    totals[j] = itemset.aggregate(owner.getGroup(j).getNumber(), 0, dataitem.getOwnerTable().getBifStorage().getLegacyNewIndex(), dataitem.getFunctionCode(), pivotfield.isDescending());
                }
            }

        }

        // Sorts the sibling blocks of every field that is sorted by a data total and hides the ones past its top count.
        private void buildSorted() {
            // For each data-sorted field, handles each sibling block at that field's level in
            // turn.
            int count = owner.groupCount();
            fields:
            for (level = 0; level < owner.size(); level++) {
                if (owner.componentAt(level).isDataSlot())
                    continue;
                FormulaTokenList pivotfield = (FormulaTokenList) owner.componentAt(level);
                if (!pivotfield.isSortedByData())
                    continue;
                int start = 0;
                while (true) {
                    PivotGroup pivotgroup;
                    int end;
                    try {
                        while (true) {
                            if (start >= count)
                                continue fields;
                            pivotgroup = owner.getGroup(start);
                            // A block starts at a visible group reaching at least this level.
                            if (rowEndIndex(pivotgroup) >= level && !pivotgroup.isHidden()) {
                                reset();
                                end = start;
                                do {
                                    // Each sibling run is represented by its last group, after
                                    // skipping deeper groups and same-level subtotals.
                                    while (end < count - 1 && (owner.getGroup(end + 1).getLevel() > level
                                            || owner.getGroup(end + 1).getLevel() == level && owner.getGroup(end + 1).isSubtotal()))
                                        end++;
                                    add(owner.getGroup(end));
                                } while (++end < count && owner.getGroup(end).getLevel() >= level);
                                // end now marks the last group in the block.
                                end--;
                                sorted = true;
                                pivotfield.setSortApplied(true);
                                sort(pivotfield.isDescending());
                                break;
                            }
                            start++;
                        }
                    } catch (Exception ex) {
                        // Any failure while collecting or sorting marks the field's sort as not
                        // applied and moves on to the next field.
                        pivotfield.setSortApplied(false);
                        break;
                    }
                    double d = Double.NaN;
                    int size = size();
                    int shown = 0;
                    // Hides entries that repeat the previous entry's item, and entries past the
                    // subtotal limit unless tied with the last shown total; with limit 2 and
                    // totals 9, 7, 7, 5, only the 5 is hidden.
                    for (int i2 = 0; i2 < size; i2++) {
                        if (i2 > 0 && groupAt(i2 - 1).getNode(level) == groupAt(i2).getNode(level))
                            groupAt(i2).setHidden(true);
                        else
                            if (shown++ >= pivotfield.getSubtotalLimit() && totals[groupAt(i2).getLegacyNewIndex()] != d)
                                groupAt(i2).setHidden(true);
                            else
                                d = totals[groupAt(i2).getLegacyNewIndex()];

                    }

                    // Hidden entries leave the list, and the survivors are put back in
                    // stored-index order.
                    compact(0);
                    sorted = false;
                    sort(false);
                    markRange(start, end);
                    start = end + 1;
                }
            }
            // Drops the hidden groups while keeping hidden grand totals.
            owner.removeEmpty(true);
        }

        /**
         * Walks the owner's groups from..to, pairing them with the surviving representatives in
         * order. Groups whose items through level match the current representative are kept,
         * except this level's own subtotal. Groups before a match are hidden, and when a matching
         * run ends the next representative is tried on the same group.
         */
        protected void markRange(int from, int to) {
            int j = 0;
            PivotGroup representative = groupAt(j);
            boolean matched = false;
            for (int k = from; k <= to; k++) {
                PivotGroup group = owner.getGroup(k);
                if (group.isHidden()) {
                    continue;
                }
                // Integer.MIN_VALUE marks that no representative is left, so every remaining
                // unmatched group is hidden.
                int l = Integer.MIN_VALUE;
                if (representative != null) {
                    l = 0;
                    do {
                        if (l > level)
                            break;
                        if (representative.getNode(l) instanceof PivotItem) {
                            if (representative.getNode(l) == group.getNode(l)) {
                                l++;
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }
                    } while (true);
                }
                if (l > level) {
                    if (group.isSubtotal() && group.getDepth() - 1 == level) {
                        group.setHidden(true);
                    }
                    matched = true;
                    continue;
                }
                if (!matched) {
                    group.setHidden(true);
                    continue;
                }
                if (++j < size()) {
                    representative = groupAt(j);
                } else {
                    representative = null;
                }
                // The same group is checked again against the next representative.
                k--;
                matched = false;
            }

        }

        /**
         * Slot of the group's deepest field: depth - 1, or, when that slot is the data slot, the
         * last non-blank field before it.
         */
        protected int rowEndIndex(PivotGroup pivotgroup) {
            if (owner.isFlagged()) {
                if (pivotgroup.getDepth() - 1 == owner.getPivotIndex()) {
                    int i = owner.getPivotIndex();
                    do {
                        i--;
                    } while (pivotgroup.getNode(i).isBlank());
                    return i;
                }
                return pivotgroup.getDepth() - 1;
            }
            return pivotgroup.getDepth() - 1;
        }

        @Override
        public void compact(int from) {
            int j = from;
            int k = size();
            for (int l = from; l < k; l++) {
                PivotGroup pivotgroup = groups[l];
                groups[l] = null;
                if (pivotgroup != null && !pivotgroup.isHidden()) {
                    groups[j++] = pivotgroup;
                }
            }

            setSize(j, false);
        }

        @Override
        protected void setArray(Object[] array) {
            // Keeps a typed alias of the backing array for groupAt and compact.
            super.setArray(array);
            groups = (PivotGroup[]) array;
        }

        protected PivotGroup groupAt(int i) {
            return groups[i];
        }

        @Override
        protected int compare(ListElement first, ListElement second, SortContext context) {
            PivotGroup pivotgroup = (PivotGroup) first;
            PivotGroup pivotgroup1 = (PivotGroup) second;

            if (sorted) {
                if (totals[pivotgroup.getLegacyNewIndex()] > totals[pivotgroup1.getLegacyNewIndex()]) {
                    return 1;
                }
                if (totals[pivotgroup.getLegacyNewIndex()] < totals[pivotgroup1.getLegacyNewIndex()]) {
                    return -1;
                }
                int i = ((PivotItem) pivotgroup.getNode(level)).getLegacyNewIndex();
                int j = ((PivotItem) pivotgroup1.getNode(level)).getLegacyNewIndex();
                return i > j ? 1 : -1;
            } else {
                return pivotgroup.getLegacyNewIndex() > pivotgroup1.getLegacyNewIndex() ? 1 : -1;
            }
        }

        /**
         * Totals must exist before the blocks are sorted, so computeTotals runs first.
         */
        public Sorter(PivotArea pivotarea) {
            super(PivotGroup.class);
            buffer = new SortScratch();
            owner = pivotarea;
            computeTotals();
            buildSorted();
        }
    }
}
