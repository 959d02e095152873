package com.selnotia.chart.ref;

import com.selnotia.util.CacheOwner;
import com.selnotia.util.TextBuffer;

/**
 * The blank of a pivot cache field: records with no value in the field share this one value.
 */
public class ErrorValue extends FormulaValue {

    public ErrorValue() {
    }

    /**
     * The blank is filed under the null key.
     */
    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public TextBuffer evaluate(CacheOwner owner) {
        return new TextBuffer("");
    }

    @Override
    protected int kind() {
        return BLANK;
    }
}
