package com.selnotia.chart.ref;

import com.selnotia.util.CacheOwner;
import com.selnotia.util.IndexArray;
import com.selnotia.util.IndexEntry;
import com.selnotia.util.TextBuffer;

import java.util.Calendar;
import java.util.Objects;

/**
 * One distinct value of a pivot cache field: a number, a date, a text, a boolean, an error code or
 * integer, or the blank. A field keeps each distinct value once; its records and items refer to
 * the value by its index in the field's value list.
 */
public abstract class FormulaValue extends IndexEntry {

    /**
     * Rank of each kind of value in a sort: numbers, dates, texts, booleans, errors, blanks.
     */
    protected static final int NUMBER = 0;
    protected static final int DATE = 1;
    protected static final int TEXT = 2;
    protected static final int BOOLEAN = 3;
    protected static final int ERROR = 4;
    protected static final int BLANK = 5;

    /**
     * Set on a value that compactValues set aside at the end of the list.
     */
    private boolean flag;
    /**
     * Set on a calculated item that no record holds.
     */
    private boolean marked;
    private boolean hidden;
    /**
     * Settings the text of the value is read with when no owner is passed.
     */
    private transient CacheOwner context;

    protected FormulaValue() {
    }

    /**
     * The key the field's lookup caches file this value under.
     */
    public abstract Object getValue();

    /**
     * The value as text.
     */
    public abstract TextBuffer evaluate(CacheOwner owner);

    protected abstract int kind();

    /**
     * The value as a number; values without one read as 0.
     */
    public double getDouble() {
        return 0;
    }

    public boolean getFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public boolean isMarked() {
        return marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Whether the items showing this value show their details when they are made.
     */
    public boolean getDetailState() {
        return detailShown;
    }

    public void setDetailState(boolean shown) {
        detailShown = shown;
    }

    private boolean detailShown = true;

    private int itemId = -1;

    /**
     * The number the book gave the value when it was last written, unique in the book.
     */
    public void setItemIndex(int id) {
        itemId = id;
    }

    public int getItemIndex() {
        return itemId;
    }

    public void setUsed() {
        setUsedIndexFlag();
    }

    public boolean isMissing() {
        return kind() == BLANK;
    }

    /**
     * The index records refer to this value by.
     */
    public int getIndex() {
        return getLegacyNewIndex();
    }

    public void setContext(CacheOwner context) {
        this.context = context;
    }

    protected CacheOwner getContext() {
        return context;
    }

    /**
     * Orders two values: first by kind (numbers, dates, texts, booleans, errors, blanks), then by
     * their content. Texts are compared as the owner's settings collate them, ignoring case unless
     * caseSensitive is set. With byKindOnly, values of one kind that are not texts compare equal
     * only when their keys are equal.
     */
    public int compareValues(CacheOwner owner, FormulaValue other, boolean caseSensitive, boolean byKindOnly) {
        int k = kind(), o = other.kind();
        if (k != o)
            return k < o ? -1 : 1;
        switch (k) {
            case TEXT:
                return evaluate(owner).compareWith(owner, other.evaluate(owner), !caseSensitive);
            case BLANK:
                return 0;
            default:
                double a = getDouble(), b = other.getDouble();
                if (a == b && byKindOnly && !Objects.equals(getValue(), other.getValue()))
                    return evaluate(owner).compareWith(owner, other.evaluate(owner), false);
                return a < b ? -1 : (a > b ? 1 : 0);
        }
    }

    public boolean isNumber() {
        return kind() == NUMBER;
    }

    /**
     * A text value.
     */
    public boolean isString() {
        return kind() == TEXT;
    }

    /**
     * A text a calculated item made rather than one a record holds.
     */
    public boolean isFormula() {
        return kind() == TEXT && isMarked();
    }

    public boolean isDate() {
        return kind() == DATE;
    }

    public boolean isBoolean() {
        return kind() == BOOLEAN;
    }

    /**
     * The blank: a record with no value in this field.
     */
    public boolean isMissingValue() {
        return isMissing();
    }

    /**
     * An error such as #N/A.
     */
    public boolean isError() {
        return kind() == ERROR;
    }

    public double getNumber() {
        return getDouble();
    }

    /**
     * The text of the value, read with the settings of its context.
     */
    public String getString() {
        return evaluate(context).toString();
    }

    public String getText() {
        return getString();
    }

    /**
     * The date of a date value; other values have none.
     */
    public Calendar getDate() {
        throw new IllegalStateException();
    }

    public boolean getBoolean() {
        return getDouble() != 0;
    }

    public boolean getBoolValue() {
        return getBoolean();
    }

    /**
     * The text of an error value, such as "#N/A".
     */
    public String getErrorText() {
        return evaluate(context).toString();
    }

    @Override
    public String toString() {
        return evaluate(context).toString();
    }

    /**
     * The value list of a cache field, in index order.
     */
    public static class ValueList extends IndexArray {

        public ValueList() {
            super(FormulaValue.class);
        }

        protected ValueList(ValueList source, com.selnotia.util.CopyInfo copyInfo) {
            super(source, copyInfo);
        }

        @Override
        protected com.selnotia.util.Copyable2 newCopyInstance(com.selnotia.util.CopyInfo copyInfo) {
            return new ValueList(this, copyInfo);
        }

        /**
         * Whether the list only refers to values that another list owns, as a field's list of
         * record values does.
         */
        public boolean isLocked() {
            return false;
        }

        /**
         * Drops the empty slots and the values flagged unused, keeping the order of the rest.
         */
        public void compact() {
            removeUnused(0);
        }

        /**
         * Numbers the used values consecutively from start, after the first start values.
         */
        public int reindex(int start) {
            return renumberLegacy(start);
        }

        public FormulaValue itemAt(int i) {
            return (FormulaValue) get(i);
        }

        /**
         * The position of the text value named name, or -1.
         */
        public int indexOf(TextBuffer name, CacheOwner owner) {
            for (int i = 0; i < size(); i++) {
                FormulaValue value = itemAt(i);
                if (value != null && value.isString() && value.evaluate(owner).compareWith(owner, name, true) == 0)
                    return i;
            }
            return -1;
        }
    }
}
