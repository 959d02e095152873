package com.selnotia.pivot;

import com.selnotia.chart.ref.FormulaOperand;
import com.selnotia.chart.ref.FormulaTokenList;
import com.selnotia.chart.ref.FormulaValue;
import com.selnotia.chart.ref.SeriesRef;
import com.selnotia.core.ArrayFormula;
import com.selnotia.util.AbstractCopyable;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;
import com.selnotia.util.IndexArray;
import com.selnotia.util.TextBuffer;

/**
 * One item of a pivot field: a value of the field's cache field, or one of the field's subtotal
 * items. The type is the item type of the file formats: 0 data, 1 default subtotal, 2 to 12 the
 * custom subtotal functions (sum, countA, avg, max, min, product, count, stdDev, stdDevP, var,
 * varP), 13 grand total, 14 blank. Only data items refer to a cache value.
 */
public class PivotItem extends AbstractCopyable implements FormulaOperand, SeriesRef {
    public static final int DATA = 0;
    public static final int DEFAULT = 1;
    public static final int GRAND = 13;
    public static final int BLANK = 14;

    private FormulaTokenList owner;
    private int type;
    private FormulaValue value;
    private TextBuffer name;
    private boolean hidden;
    private boolean showDetails = true;
    private boolean formula;
    private boolean missing;
    private boolean childItems;
    /** The d attribute: the item is expanded. */
    private boolean expanded;
    /** The e attribute: nested hierarchies drill across each other. */
    private boolean drillAcross = true;
    private boolean hasStringValue;
    private boolean marked;
    private boolean used;
    private boolean flagged;
    private boolean locked;
    private boolean forcedVisible;
    private boolean referenced;
    private boolean deleted;
    private boolean keptHidden;
    private boolean hasData;
    private boolean subtotaled;
    private int shownIndex = -1;
    private int targetIndex;
    private transient PivotItem visibleToken;

    /**
     * The list of a field's items, with a lookup from a cache value's index to the item that
     * holds it.
     */
    public static class ItemList extends IndexArray {
        private PivotItem[] items;
        private PivotItem[] byValue;

        public ItemList() {
            super(PivotItem.class);
        }

        protected ItemList(ItemList source, CopyInfo copyInfo) {
            super(source, copyInfo);
        }

        @Override
        protected Copyable2 newCopyInstance(CopyInfo copyInfo) {
            return new ItemList(this, copyInfo);
        }

        @Override
        protected void setElements(Object[] array) {
            super.setElements(array);
            this.items = (PivotItem[]) array;
        }

        @Override
        public PivotItem get(int index) {
            return this.items[index];
        }

        public void insert(PivotItem item, int index) {
            insertAt(item, index);
        }

        public void copy(ItemList source, CopyInfo copyInfo) {
            copyFrom(source, copyInfo);
        }

        /**
         * Clears the state a sort or an evaluation left on the items.
         */
        public void resetState() {
            for (int i = 0; i < size(); i++) {
                PivotItem item = get(i);
                if (item != null) {
                    item.targetIndex = i;
                    item.shownIndex = -1;
                }
            }
        }

        /**
         * Works out the sorted order of the data items and stores it as each item's target index;
         * the items stay where they are until the owner moves them. Subtotal items keep their
         * places after the data items. Items are compared by the values the owner evaluated for
         * them when it has such values, otherwise by caption.
         */
        public void sort(boolean descending) {
            int count = size();
            int data = 0;
            for (int i = 0; i < count; i++)
                if (get(i).isRegular())
                    data++;
            PivotItem[] order = new PivotItem[data];
            int k = 0;
            for (int i = 0; i < count; i++)
                if (get(i).isRegular())
                    order[k++] = get(i);
            final boolean desc = descending;
            java.util.Arrays.sort(order, new java.util.Comparator<PivotItem>() {
                public int compare(PivotItem a, PivotItem b) {
                    int c = a.compareTo(b);
                    return desc ? -c : c;
                }
            });
            for (int i = 0; i < data; i++)
                order[i].targetIndex = i;
            for (int i = 0; i < count; i++)
                if (!get(i).isRegular())
                    get(i).targetIndex = k++;
        }

        /**
         * Puts the data items in the order of their cache values, keeping subtotal items at the
         * end.
         */
        public void sortByValue() {
            int count = size();
            PivotItem[] all = new PivotItem[count];
            for (int i = 0; i < count; i++)
                all[i] = get(i);
            java.util.Arrays.sort(all, new java.util.Comparator<PivotItem>() {
                public int compare(PivotItem a, PivotItem b) {
                    if (a.isRegular() != b.isRegular())
                        return a.isRegular() ? -1 : 1;
                    if (!a.isRegular())
                        return 0;
                    return a.compareValue(b);
                }
            });
            for (int i = 0; i < count; i++)
                set(i, all[i]);
        }

        public int indexOfName(TextBuffer name) {
            for (int i = 0; i < size(); i++) {
                PivotItem item = get(i);
                if (item != null && item.hasName() && item.getName().compareWith(item.getContext(), name, true) == 0)
                    return i;
            }
            return -1;
        }

        /**
         * Rebuilds the lookup from cache value index to item.
         */
        public void rebuildIndex() {
            int max = 0;
            for (int i = 0; i < size(); i++) {
                PivotItem item = get(i);
                if (item != null && item.getFormulaValue() != null)
                    max = Math.max(max, item.getFormulaValue().getLegacyNewIndex() + 1);
            }
            this.byValue = new PivotItem[max];
            for (int i = 0; i < size(); i++) {
                PivotItem item = get(i);
                if (item != null && item.getFormulaValue() != null && item.getFormulaValue().getLegacyNewIndex() >= 0)
                    this.byValue[item.getFormulaValue().getLegacyNewIndex()] = item;
            }
        }

        /**
         * The item holding the cache value with the given index, or null.
         */
        public PivotItem lookup(int valueIndex) {
            if (this.byValue == null || valueIndex >= this.byValue.length) {
                rebuildIndex();
            }
            return valueIndex >= 0 && valueIndex < this.byValue.length ? this.byValue[valueIndex] : null;
        }

        /**
         * Drops the null slots, keeping the order, and renumbers the items by position.
         */
        public void compact(int from) {
            int j = from;
            int count = size();
            for (int i = from; i < count; i++) {
                PivotItem item = get(i);
                if (item != null)
                    set(j++, item);
            }
            if (j < count)
                removeRange(j, count - j);
            resetLegacyIndices();
            this.byValue = null;
        }

        @Override
        protected void onSizeChanged() {
            this.byValue = null;
        }
    }

    /**
     * The item type of the subtotal function with the given index, 0 sum to 10 varP.
     */
    public static int subtotalItemType(int function) {
        return function + 2;
    }

    public PivotItem() {
    }

    public PivotItem(FormulaTokenList owner, int type, FormulaValue value, TextBuffer name) {
        this.owner = owner;
        this.type = type;
        this.value = value;
        this.name = name;
        if (value != null) {
            this.hidden = value.isHidden();
            this.missing = value.isMissing();
        }
    }

    public PivotItem(FormulaTokenList owner, FormulaValue value) {
        this(owner, DATA, value, null);
    }

    @Override
    public void copyFrom(Constraint source, CopyInfo copyInfo) {
        PivotItem other = (PivotItem) source;
        this.owner = other.owner;
        this.type = other.type;
        this.value = other.value;
        this.name = other.name == null ? null : new TextBuffer(other.name);
        this.hidden = other.hidden;
        this.showDetails = other.showDetails;
        this.formula = other.formula;
        this.missing = other.missing;
        this.childItems = other.childItems;
        this.drillAcross = other.drillAcross;
        this.expanded = other.expanded;
        this.hasStringValue = other.hasStringValue;
        this.locked = other.locked;
        this.deleted = other.deleted;
        this.keptHidden = other.keptHidden;
        this.subtotaled = other.subtotaled;
        super.copyFrom(source, copyInfo);
    }

    public FormulaTokenList getOwner() {
        return this.owner;
    }

    protected CacheOwner getContext() {
        return this.owner != null ? this.owner.getContext() : null;
    }

    public int getItemType() {
        return this.type;
    }

    /**
     * A data item: one that stands for a cache value.
     */
    public boolean isRegular() {
        return this.type == DATA;
    }

    public boolean isBlank() {
        return this.type == BLANK;
    }

    public boolean isDataItem() {
        return false;
    }

    /**
     * Items in the order a reference names them, each with the field it belongs to.
     */
    public static class LinkList extends com.selnotia.util.NestedArray {
        public LinkList() {
            super(PivotItem.class);
        }

        @Override
        public PivotItem get(int index) {
            return (PivotItem) super.get(index);
        }
    }

    /**
     * The value of the cache the item shows, as item references read it.
     */
    public FormulaValue getValue() {
        return getFormulaValue();
    }

    public FormulaValue getFormulaValue() {
        return this.value;
    }

    /**
     * The index of the item's cache value in its field, -1 for subtotal items.
     */
    public int getIndex() {
        return this.value != null ? this.value.getLegacyNewIndex() : -1;
    }

    public boolean hasName() {
        return this.name != null;
    }

    /**
     * The caption given to the item, or null when it shows its value.
     */
    public TextBuffer getName() {
        return this.name;
    }

    public void setName(ArrayFormula text) {
        this.name = text == null ? null : new TextBuffer(text);
    }

    public void setName(String text) {
        this.name = text == null ? null : new TextBuffer(text);
    }

    /**
     * The text the item shows: its caption, or its value as the field formats it.
     */
    public TextBuffer getCaption() {
        if (this.name != null)
            return this.name;
        if (this.value == null)
            return new TextBuffer();
        if ((this.value.isNumber() || this.value.isDate()) && this.owner != null)
            return this.owner.evaluateNumber(this.value.getDouble(), this.value.isDate());
        return this.value.evaluate(getContext());
    }

    /**
     * Orders data items the way the owner's evaluation or their captions do.
     */
    int compareTo(PivotItem other) {
        if (this.owner != null && this.owner.isInRecalcPass() && this.owner.hasAlternateOwner()) {
            double a = this.owner.getEvaluation().valueAt(this.value.getLegacyNewIndex());
            double b = this.owner.getEvaluation().valueAt(other.value.getLegacyNewIndex());
            if (a != b)
                return a < b ? -1 : 1;
            return this.value.getLegacyNewIndex() - other.value.getLegacyNewIndex();
        }
        if (this.name != null || other.name != null)
            return getCaption().compareWith(getContext(), other.getCaption(), true);
        return compareValue(other);
    }

    int compareValue(PivotItem other) {
        if (this.value == null || other.value == null)
            return this.value == other.value ? 0 : (this.value == null ? 1 : -1);
        return this.value.compareValues(getContext(), other.value, false, false);
    }

    public boolean isHidden() {
        return this.hidden;
    }

    /** Hides or shows the item; its cache value keeps the state, from which rebuilt lists take it. */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        if (this.value != null)
            this.value.setHidden(hidden);
    }

    /**
     * Whether the item is one the user added (a calculated item): such an item is shown even when
     * its field lists no records for it, and keeps its field out of the page area.
     */
    public boolean isVisible() {
        return isFormula();
    }

    public boolean isForcedVisible() {
        return this.forcedVisible;
    }

    public void setForcedVisible(boolean forcedVisible) {
        this.forcedVisible = forcedVisible;
    }

    /**
     * An item whose details are hidden.
     */
    public boolean isCollapsed() {
        return !this.showDetails;
    }

    public boolean isShowDetails() {
        return this.showDetails;
    }

    public void setShowDetails(boolean show) {
        this.showDetails = show;
    }

    public void setDetailState(boolean show) {
        setShowDetails(show);
    }

    /** Whether the item is a calculated item: marked so, or a value its cache field gives a formula. */
    public boolean isFormula() {
        return this.formula || this.value != null && this.owner != null && this.owner.getBifStorage().isCalculatedItem(this.value);
    }

    public void setFormula(boolean formula) {
        this.formula = formula;
    }

    public boolean isMissing() {
        return this.missing;
    }

    public void setMissing(boolean missing) {
        this.missing = missing;
    }

    public boolean hasChildItems() {
        return this.childItems;
    }

    public void setChildItems(boolean childItems) {
        this.childItems = childItems;
    }

    public boolean isDrillAcross() {
        return this.drillAcross;
    }

    public void setDrillAcross(boolean drillAcross) {
        this.drillAcross = drillAcross;
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean hasStringValue() {
        return this.hasStringValue;
    }

    public void setHasStringValue(boolean hasStringValue) {
        this.hasStringValue = hasStringValue;
    }

    /**
     * The caption given to the item as text, or null when it shows its value.
     */
    public String getCustomName() {
        return this.name != null ? this.name.toString() : null;
    }

    public void mark() {
        this.marked = true;
    }

    public void unmark() {
        this.marked = false;
    }

    public boolean isMarked() {
        return this.marked;
    }

    /**
     * Only visible data items can be selected.
     */
    public boolean isMarkable() {
        return isRegular() && !this.hidden;
    }

    public void setUsed() {
        this.used = true;
    }

    public boolean isUsed() {
        return this.used;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public boolean isFlagged() {
        return this.flagged;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setReferenced(boolean referenced) {
        this.referenced = referenced;
    }

    public boolean isReferenced() {
        return this.referenced;
    }

    public boolean isDeleted() {
        return this.deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * A visible, undeleted data item: one a page field can select.
     */
    public boolean isChecked() {
        return isRegular() && !this.hidden && !this.deleted && this.value != null;
    }

    /**
     * A hidden item whose records still count, as calculated items need.
     */
    public boolean isKeptHidden() {
        return this.keptHidden;
    }

    public void setKeptHidden(boolean keptHidden) {
        this.keptHidden = keptHidden;
    }

    public boolean hasNoData() {
        return !this.hasData;
    }

    public void setHasData(boolean hasData) {
        this.hasData = hasData;
    }

    /**
     * Whether the item gets its own subtotals in the last field of an axis.
     */
    public boolean isSubtotaled() {
        return this.subtotaled;
    }

    public void setSubtotaled(boolean subtotaled) {
        this.subtotaled = subtotaled;
    }

    public int getTargetIndex() {
        return this.targetIndex;
    }

    public void setTargetIndex(int targetIndex) {
        this.targetIndex = targetIndex;
    }

    public boolean isShown() {
        return this.shownIndex >= 0;
    }

    public void setShownIndex(int index) {
        this.shownIndex = index;
    }

    public void link(PivotItem item) {
        this.visibleToken = item;
    }

    public PivotItem getVisibleToken() {
        return this.visibleToken != null ? this.visibleToken : this;
    }

    /**
     * Moves the item to the given position in its field.
     */
    public void moveTo(int index) {
        this.owner.moveToken(index, this.owner.findState(this));
    }
}
