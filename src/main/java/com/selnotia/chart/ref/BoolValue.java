package com.selnotia.chart.ref;

import com.selnotia.util.CacheOwner;
import com.selnotia.util.TextBuffer;

/**
 * A boolean of a pivot cache field.
 */
public class BoolValue extends FormulaValue {
    private boolean value;

    private BoolValue() {
    }

    public BoolValue(boolean value) {
        this.value = value;
    }

    public boolean getBoolean() {
        return value;
    }

    @Override
    public Object getValue() {
        return Boolean.valueOf(value);
    }

    @Override
    public double getDouble() {
        return value ? 1 : 0;
    }

    @Override
    public TextBuffer evaluate(CacheOwner owner) {
        return new TextBuffer(value ? "TRUE" : "FALSE");
    }

    @Override
    protected int kind() {
        return BOOLEAN;
    }
}
