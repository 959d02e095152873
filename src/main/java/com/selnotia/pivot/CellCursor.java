package com.selnotia.pivot;

import com.selnotia.chart.ref.CacheField;
import com.selnotia.chart.ref.FormulaValue;

import java.util.ArrayList;

/**
 * The items of one field that a calculated item's area names.
 */
public class CellCursor {
    private final NodeList nodes;
    private final CacheField field;
    private final boolean state;
    private final ArrayList<FormulaValue> values = new ArrayList<FormulaValue>();
    private int index;
    private int expected;

    public CellCursor(NodeList nodes, CacheField field, boolean state) {
        this.nodes = nodes;
        this.field = field;
        this.state = state;
    }

    public NodeList getNodes() {
        return this.nodes;
    }

    public Object getField() {
        return this.field;
    }

    /**
     * Whether the items are selected in the area.
     */
    public boolean getState() {
        return this.state;
    }

    public int getIndex() {
        return this.index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * The number of items the area announces for the field.
     */
    public void setCount(int count) {
        this.expected = count;
    }

    public int getExpectedCount() {
        return this.expected;
    }

    public int count() {
        return this.values.size();
    }

    public boolean isSingle() {
        return this.values.size() == 1;
    }

    public FormulaValue fieldAt(int offset) {
        return this.values.get(offset);
    }

    public void addValue(FormulaValue value) {
        this.values.add(value);
    }
}
