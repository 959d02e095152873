package com.selnotia.sheet.pivot;

import com.selnotia.chart.ref.ChartSeriesValue;
import com.selnotia.chart.ref.FormulaOperand;
import com.selnotia.chart.ref.FormulaTokenList;
import com.selnotia.core.ArrayFormula;
import com.selnotia.pivot.PivotItem;
import com.selnotia.pivot.PivotItem.ItemList;
import com.selnotia.pivot.SheetImpl;
import com.selnotia.sheet.CellRect;
import com.selnotia.util.AbstractCopyable;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;
import com.selnotia.util.ListElement;
import com.selnotia.util.NestedArray;

/**
 * One line of a pivot axis: a row of the row area or a column of the column area. It holds one
 * node per slot of the area, up to its depth, and its kind: 0 items, 1 the automatic subtotal,
 * 2 to 12 a custom subtotal (function kind - 2), 13 a grand total, 14 a blank line. Groups that
 * carry totals get a number, which names their line in the data item totals; groups that differ
 * only in their data item share it.
 */
public class PivotGroup extends AbstractCopyable implements ListElement, com.selnotia.pivot.PivotAxisItem {
    public static final short ITEMS = 0;
    public static final short SUBTOTAL = 1;
    public static final short GRAND_TOTAL = 13;
    public static final short BLANK_LINE = 14;

    private long key;
    private boolean header;
    private boolean total;
    private short kind;
    private int depth;
    private boolean hasDataSlot;
    private int dataIndex;
    private int dataSlot = -1;
    private boolean hidden;
    private boolean placeholder;
    private boolean expanded;
    private boolean collapsed;
    private boolean collapsedHeader;
    private int number = -1;
    private int level;
    private final ValueList nodes = new ValueList();
    private GroupList children;
    private transient PivotArea area;

    /**
     * The nodes of a group, one per slot.
     */
    public static class ValueList extends NestedArray {
        public ValueList() {
            super(FormulaOperand.class);
        }

        @Override
        public FormulaOperand get(int index) {
            return index < size() ? (FormulaOperand) getAt(index) : null;
        }

        public void set(int index, FormulaOperand node) {
            if (index >= size())
                setSize(index + 1, false);
            putAt(index, node);
        }

        public void assignFrom(ValueList source) {
            setSize(source.size(), false);
            for (int i = 0; i < source.size(); i++)
                putAt(i, source.get(i));
        }
    }

    /**
     * The groups of an area in their order.
     */
    public static class GroupList extends NestedArray {
        public GroupList() {
            super(PivotGroup.class);
        }

        @Override
        public PivotGroup get(int index) {
            return (PivotGroup) getAt(index);
        }

        public void set(int index, PivotGroup group) {
            putAt(index, group);
        }

        public void truncate(int count) {
            if (count < size())
                setSize(count, false);
        }

        /**
         * Drops the null slots from position from on, keeping the order.
         */
        public void compact(int from) {
            int j = from;
            int count = size();
            for (int i = from; i < count; i++) {
                PivotGroup group = get(i);
                if (group != null)
                    putAt(j++, group);
            }
            setSize(j, false);
        }

        /**
         * Drops the null slots and puts the groups in the order of the axis: by the position of
         * their items in each slot, a block's outline header before it and its subtotals and blank
         * line after it, the grand totals last.
         */
        public void pack() {
            compact(0);
            int count = size();
            PivotGroup[] all = new PivotGroup[count];
            for (int i = 0; i < count; i++)
                all[i] = get(i);
            java.util.Arrays.sort(all, new java.util.Comparator<PivotGroup>() {
                public int compare(PivotGroup a, PivotGroup b) {
                    return a.compareOrder(b);
                }
            });
            for (int i = 0; i < count; i++)
                putAt(i, all[i]);
        }

        /**
         * Puts the groups back in the order they were made in.
         */
        public void sortByIndex() {
            compact(0);
            int count = size();
            PivotGroup[] all = new PivotGroup[count];
            for (int i = 0; i < count; i++)
                all[i] = get(i);
            java.util.Arrays.sort(all, new java.util.Comparator<PivotGroup>() {
                public int compare(PivotGroup a, PivotGroup b) {
                    return a.getLegacyNewIndex() - b.getLegacyNewIndex();
                }
            });
            for (int i = 0; i < count; i++)
                putAt(i, all[i]);
        }

        public void copy(GroupList source, CopyInfo copyInfo) {
            setSize(source.size(), false);
            for (int i = 0; i < source.size(); i++)
                putAt(i, source.get(i) == null ? null : source.get(i).clone(copyInfo));
        }
    }

    /**
     * The group kind of the custom subtotal with the given function, 0 sum to 10 varP.
     */
    public static short kindOf(int function) {
        return (short) (function + 2);
    }

    /**
     * Folds kind and total flag into 0 to 4 for a group's key.
     */
    public static int mixOf(short kind, boolean total) {
        if (kind == ITEMS)
            return total ? 1 : 0;
        if (kind < GRAND_TOTAL)
            return total ? 3 : 2;
        return 4;
    }

    public PivotGroup() {
    }

    PivotGroup(int level, short kind, int depth) {
        this.level = level;
        this.kind = kind;
        this.depth = depth;
    }

    PivotGroup(long key, boolean header, boolean total, short kind, int depth, boolean hasDataSlot, int dataIndex) {
        this.key = key;
        this.header = header;
        this.total = total;
        this.kind = kind;
        this.depth = depth;
        this.hasDataSlot = hasDataSlot;
        this.dataIndex = dataIndex;
    }

    @Override
    public Copyable2 newInstance(CopyInfo copyInfo) {
        return new PivotGroup();
    }

    @Override
    public void copyFrom(Constraint source, CopyInfo copyInfo) {
        PivotGroup other = (PivotGroup) source;
        this.key = other.key;
        this.header = other.header;
        this.total = other.total;
        this.kind = other.kind;
        this.depth = other.depth;
        this.hasDataSlot = other.hasDataSlot;
        this.dataIndex = other.dataIndex;
        this.dataSlot = other.dataSlot;
        this.hidden = other.hidden;
        this.placeholder = other.placeholder;
        this.expanded = other.expanded;
        this.collapsed = other.collapsed;
        this.collapsedHeader = other.collapsedHeader;
        this.number = other.number;
        this.level = other.level;
        this.nodes.assignFrom(other.nodes);
        setLegacyNewIndex(other.getLegacyNewIndex());
    }

    /**
     * Whether the group has the given kind, flags, depth and nodes; nodes are compared by
     * identity.
     */
    boolean sameAs(long key, int depth, short kind, boolean total, ValueList values) {
        if (this.key != key || this.depth != depth || this.kind != kind || this.total != total)
            return false;
        int count = Math.min(values.size(), this.nodes.size());
        for (int i = 0; i < count; i++)
            if (this.nodes.get(i) != values.get(i))
                return false;
        return true;
    }

    public long getKey() {
        return this.key;
    }

    public short getKind() {
        return this.kind;
    }

    public boolean isTotal() {
        return this.total;
    }

    public int getDepth() {
        return this.depth;
    }

    public void addNode(FormulaOperand node) {
        this.nodes.set(this.nodes.size(), node);
    }

    public FormulaOperand getNode(int index) {
        return this.nodes.get(index);
    }

    public void setNode(int index, FormulaOperand node) {
        this.nodes.set(index, node);
    }

    public int nodeCount() {
        return this.nodes.size();
    }

    /**
     * Sets the node at the given slot to the item with index x of the slot's field, as a file
     * lists it; negative indexes leave the slot blank.
     */
    public void addEntry(int position, int x, com.selnotia.chart.ref.AbstractDrawingObject slot) {
        if (slot instanceof FormulaTokenList && x >= 0 && x < ((FormulaTokenList) slot).itemCount())
            setNode(position, ((FormulaTokenList) slot).getTokenAtIndex(x));
        else if (slot != null && x >= 0 && slot.isDataSlot() && this.area != null && x < this.area.getSheet().getDataItems().size())
            setNode(position, this.area.getSheet().getDataItems().getDataItem(x));
        else if (slot != null)
            setNode(position, slot.getDefaultState());
        if (position + 1 > this.depth)
            this.depth = position + 1;
    }

    public boolean isItemGroup() {
        return this.kind == ITEMS;
    }

    public boolean isSubtotal() {
        return this.kind >= SUBTOTAL && this.kind < GRAND_TOTAL;
    }

    public boolean isGrandTotal() {
        return this.kind == GRAND_TOTAL;
    }

    public boolean isBlankLine() {
        return this.kind == BLANK_LINE;
    }

    /**
     * The header line an outline layout puts above a block of items.
     */
    public boolean isOutlineHeader() {
        return this.header;
    }

    /**
     * A header line has the block's lines below it.
     */
    public boolean hasDetails() {
        return this.header;
    }

    /**
     * A placeholder line stands for items without records, shown only because the layout asks
     * for them.
     */
    public boolean isSuppressed() {
        return this.placeholder;
    }

    public void setPlaceholder(boolean placeholder) {
        this.placeholder = placeholder;
    }

    /**
     * Subtotal lines carry one function each.
     */
    public int getFunctionCount() {
        return isSubtotal() ? 1 : 0;
    }

    /**
     * The subtotal function of a custom subtotal line, -1 for every other kind.
     */
    public int getFunction() {
        return this.kind > SUBTOTAL && this.kind < GRAND_TOTAL ? this.kind - 2 : -1;
    }

    /**
     * Lines that hold a calculated item are totalled by their formula.
     */
    public boolean needsCalculation() {
        for (int i = 0; i < this.depth && i < this.nodes.size(); i++) {
            FormulaOperand node = this.nodes.get(i);
            if (node instanceof PivotItem && ((PivotItem) node).isFormula())
                return true;
        }
        return false;
    }

    public boolean hasDataSlot() {
        return this.hasDataSlot;
    }

    /**
     * The index of the line's data item among the table's data items.
     */
    public int getDataIndex() {
        return this.dataIndex;
    }

    public void setDataIndex(int dataIndex) {
        this.dataIndex = dataIndex;
    }

    /**
     * The slot of the area that holds the data items, -1 without one.
     */
    public int getDataSlot() {
        return this.dataSlot;
    }

    public void setDataSlot(int dataSlot) {
        this.dataSlot = dataSlot;
        this.hasDataSlot = dataSlot >= 0;
    }

    public boolean isHidden() {
        return this.hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    public void markExpanded() {
        this.expanded = true;
    }

    public boolean isCollapsed() {
        return this.collapsed;
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    public boolean isCollapsedHeader() {
        return this.collapsedHeader;
    }

    public void setCollapsedHeader(boolean collapsedHeader) {
        this.collapsedHeader = collapsedHeader;
    }

    public int getNumber() {
        return this.number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    /**
     * How many leading slots the line shares with the line before it; their labels are not
     * repeated.
     */
    public int getLevel() {
        return this.level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void addChild(PivotGroup child) {
        if (child == null || child == this)
            return;
        if (this.children == null)
            this.children = new GroupList();
        for (int i = 0; i < this.children.size(); i++)
            if (this.children.get(i) == child)
                return;
        this.children.set(this.children.size(), child);
    }

    public int getChildCount() {
        return this.children == null ? 0 : this.children.size();
    }

    public PivotGroup getChild(int index) {
        return this.children.get(index);
    }

    // ---- the line as files list it

    public short getItemType() {
        return this.kind;
    }

    public int getRepeatCount() {
        return this.level;
    }

    public int getIndex() {
        return this.dataIndex;
    }

    /**
     * The index of the line's item in the field at the given slot, the data item's index for the
     * data slot; -1 for a slot the line leaves blank.
     */
    public int getValue(int position, com.selnotia.pivot.PivotFieldRef field) {
        FormulaOperand node = getNode(position);
        com.selnotia.chart.ref.AbstractDrawingObject slot = this.area != null && position < this.area.size()
                ? this.area.componentAt(position)
                : field instanceof com.selnotia.chart.ref.AbstractDrawingObject ? (com.selnotia.chart.ref.AbstractDrawingObject) field : null;
        if (node == null || slot == null || node.isBlank() || node == slot.getDefaultState())
            return -1;
        if (slot.isDataSlot())
            return this.dataIndex;
        return slot instanceof FormulaTokenList ? ((FormulaTokenList) slot).findState(node) : -1;
    }

    public void bind(PivotArea area) {
        this.area = area;
    }

    public PivotArea getArea() {
        return this.area;
    }

    /**
     * Whether the line is the one for the given items, one per slot (null for any), and, with a
     * data slot, for the given data item.
     */
    public boolean matches(ChartSeriesValue dataItem, ItemList items, boolean hasData) {
        int count = Math.min(items.size(), this.nodes.size());
        for (int i = 0; i < count; i++) {
            Object item = items.get(i);
            if (item != null && i < this.depth && this.nodes.get(i) != item)
                return false;
        }
        if (hasData && dataItem != null && this.dataSlot >= 0 && this.nodes.get(this.dataSlot) != dataItem)
            return false;
        return true;
    }

    /**
     * The order of two lines along the axis.
     */
    int compareOrder(PivotGroup other) {
        if (isGrandTotal() != other.isGrandTotal())
            return isGrandTotal() ? 1 : -1;
        if (isGrandTotal())
            return this.dataIndex - other.dataIndex;
        int count = Math.max(this.nodes.size(), other.nodes.size());
        for (int p = 0; p < count; p++) {
            boolean endA = endsAt(p);
            boolean endB = other.endsAt(p);
            if (endA && endB)
                break;
            if (endA)
                return endRank() < 1 ? -1 : 1;
            if (endB)
                return other.endRank() < 1 ? 1 : -1;
            int a = this.nodes.get(p).getLegacyNewIndex();
            int b = other.nodes.get(p).getLegacyNewIndex();
            if (a != b)
                return a < b ? -1 : 1;
        }
        int ra = endRank(), rb = other.endRank();
        if (ra != rb)
            return ra < rb ? -1 : 1;
        if (this.kind != other.kind)
            return this.kind - other.kind;
        return this.dataIndex - other.dataIndex;
    }

    /**
     * Whether the line has no item of its own at the slot.
     */
    private boolean endsAt(int position) {
        if (position >= this.nodes.size())
            return true;
        FormulaOperand node = this.nodes.get(position);
        if (node == null || node.isBlank())
            return true;
        return position >= this.depth && !node.isDataItem();
    }

    /**
     * Where the line goes against the lines of its block: headers before them, then the items,
     * subtotals and blank lines after them.
     */
    private int endRank() {
        if (this.header || this.collapsedHeader)
            return 0;
        if (isItemGroup())
            return 1;
        if (isSubtotal())
            return 2;
        return 3;
    }

    /**
     * Writes the labels of the line at the given position of the axis body: the item captions of
     * the slots from its level on, the total caption of a subtotal or grand total.
     */
    public void renderAt(int index, SheetImpl sheet, CellRect body, boolean byColumn) {
        int slots = byColumn ? body.getRowCount() : body.getColCount();
        for (int pos = 0; pos < slots; pos++) {
            int row = byColumn ? body.getRow1() + pos : body.getRow1() + index;
            int col = byColumn ? body.getCol1() + index : body.getCol1() + pos;
            sheet.writeLabel(row, col, labelAt(pos, sheet));
        }
    }

    /**
     * The text of the line at a slot, or null when the cell stays empty.
     */
    ArrayFormula labelAt(int pos, SheetImpl sheet) {
        if (isBlankLine())
            return null;
        if (isGrandTotal())
            return pos == 0 ? new ArrayFormula(sheet.getGrandTotalCaption()) : null;
        if (pos >= this.nodes.size() || pos >= this.depth)
            return null;
        FormulaOperand node = this.nodes.get(pos);
        if (node == null || node.isBlank())
            return null;
        if (isSubtotal()) {
            if (pos != this.depth - 1)
                return pos < this.level ? null : captionOf(node);
            ArrayFormula text = new ArrayFormula(captionOf(node));
            text.append(' ');
            text.append(getFunction() < 0 ? sheet.getTotalCaption() : sheet.getFunctionCaption(getFunction()));
            return text;
        }
        if (pos < this.level)
            return null;
        return captionOf(node);
    }

    private static ArrayFormula captionOf(FormulaOperand node) {
        if (node instanceof PivotItem)
            return ((PivotItem) node).getCaption();
        if (node instanceof ChartSeriesValue)
            return ((ChartSeriesValue) node).getDisplayName();
        return null;
    }
}
