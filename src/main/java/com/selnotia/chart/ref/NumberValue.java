package com.selnotia.chart.ref;

import com.selnotia.util.CacheOwner;
import com.selnotia.util.TextBuffer;

/**
 * A number of a pivot cache field.
 */
public class NumberValue extends FormulaValue {
    private double number;

    private NumberValue() {
    }

    public NumberValue(double number) {
        this.number = number;
    }

    @Override
    public Object getValue() {
        return Double.valueOf(number);
    }

    @Override
    public double getDouble() {
        return number;
    }

    @Override
    public TextBuffer evaluate(CacheOwner owner) {
        // Whole numbers are written without a decimal part, so 3.0 reads as "3".
        if (number == Math.rint(number) && Math.abs(number) < 1e15)
            return new TextBuffer(Long.toString((long) number));
        return new TextBuffer(Double.toString(number));
    }

    @Override
    protected int kind() {
        return NUMBER;
    }
}
