package com.selnotia.pivot;

import com.selnotia.sheet.CellSpan;

import java.util.ArrayList;

/**
 * A part of a pivot table named by its fields and items, as formats, conditional formats and
 * calculated items refer to it: its type (0 none, 1 normal, 2 data, 3 all, 4 origin, 5 button, 6
 * top right), its flags, the field and axis it lies on, and its references.
 */
public class PivotArea {
    private int field = -1;
    private byte type = 1;
    private boolean dataOnly = true;
    private boolean labelOnly;
    private boolean grandRow;
    private boolean grandCol;
    private boolean cacheIndex;
    private boolean compact;
    private boolean outline = true;
    private boolean collapsed;
    private byte fieldPosition;
    private byte axis;
    private int start;
    private CellSpan range;
    private final ArrayList<PivotAreaReference> references = new ArrayList<PivotAreaReference>();

    /**
     * A reference kept by the area itself.
     */
    public static class Reference implements PivotAreaReference {
        private final int field;
        private final boolean selected;
        private int count;
        private int[] values = new int[4];
        private int size;

        public Reference(int field, boolean selected) {
            this.field = field;
            this.selected = selected;
        }

        public int getField() {
            return this.field;
        }

        public int getCount() {
            return Math.max(this.count, this.size);
        }

        public void setCount(int count) {
            this.count = count;
        }

        public boolean isSelected() {
            return this.selected;
        }

        public int getValue(int i) {
            return i < this.size ? this.values[i] : 0;
        }

        public void addValue(int index) {
            if (this.size == this.values.length)
                this.values = java.util.Arrays.copyOf(this.values, this.size * 2);
            this.values[this.size++] = index;
        }
    }

    /**
     * An area that keeps its references elsewhere, such as the area of a calculated item.
     */
    public abstract static class Adapter extends PivotArea {
        /**
         * Adds the field with the given cache index to the area.
         */
        public abstract void addField(int index);

        public abstract void reserve(int count);

        /**
         * Moves to the reference at position, the first one being 0.
         */
        public abstract void moveTo(int position);

        @Override
        public abstract int getReferenceCount();

        @Override
        public abstract PivotAreaReference getReference(int index);

        @Override
        public abstract PivotAreaReference addReference(int field, boolean selected);
    }

    public int getField() {
        return this.field;
    }

    public void setField(int field) {
        this.field = field;
    }

    public int getType() {
        return this.type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public boolean isDataOnly() {
        return this.dataOnly;
    }

    public void setDataOnly(boolean dataOnly) {
        this.dataOnly = dataOnly;
    }

    public boolean isLabelOnly() {
        return this.labelOnly;
    }

    public void setLabelOnly(boolean labelOnly) {
        this.labelOnly = labelOnly;
    }

    public boolean isGrandRow() {
        return this.grandRow;
    }

    public void setGrandRow(boolean grandRow) {
        this.grandRow = grandRow;
    }

    public boolean isGrandCol() {
        return this.grandCol;
    }

    public void setGrandCol(boolean grandCol) {
        this.grandCol = grandCol;
    }

    /**
     * Whether the area's items are named by their index in the cache rather than in the field.
     */
    public boolean isCacheIndex() {
        return this.cacheIndex;
    }

    public void setCacheIndex(boolean cacheIndex) {
        this.cacheIndex = cacheIndex;
    }

    public boolean isCompact() {
        return this.compact;
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    public boolean isOutline() {
        return this.outline;
    }

    public void setOutline(boolean outline) {
        this.outline = outline;
    }

    /**
     * Whether collapsed levels count as subtotals.
     */
    public boolean isCollapsed() {
        return this.collapsed;
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    public int getFieldPosition() {
        return this.fieldPosition;
    }

    public void setFieldPosition(int position) {
        this.fieldPosition = (byte) position;
    }

    public int getAxis() {
        return this.axis;
    }

    public void setAxis(int axis) {
        this.axis = (byte) axis;
    }

    /**
     * The position of the area's first reference.
     */
    public int getStart() {
        return this.start;
    }

    public CellSpan getRange() {
        return this.range;
    }

    public void setRange(CellSpan range) {
        this.range = range;
    }

    public int getReferenceCount() {
        return this.references.size();
    }

    public PivotAreaReference getReference(int index) {
        return this.references.get(index);
    }

    public PivotAreaReference addReference(int field, boolean selected) {
        Reference reference = new Reference(field, selected);
        this.references.add(reference);
        return reference;
    }
}
