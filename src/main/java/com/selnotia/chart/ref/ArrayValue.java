package com.selnotia.chart.ref;

import com.selnotia.util.CacheOwner;
import com.selnotia.util.TextBuffer;

/**
 * An error code or a whole number of a pivot cache field. An error keeps its code as stored in
 * binary records (0x07 for #DIV/0!, 0x2A for #N/A).
 */
public class ArrayValue extends FormulaValue {
    private int value;
    private boolean error;

    private ArrayValue() {
    }

    public ArrayValue(int value, boolean error) {
        this.value = value;
        this.error = error;
    }

    public int intValue() {
        return value;
    }

    public int getCode() {
        return value;
    }

    public boolean isError() {
        return error;
    }

    /**
     * Filed under the same key CacheField.addInteger looks it up by.
     */
    @Override
    public Object getValue() {
        return Integer.valueOf(error ? com.selnotia.util.MatrixCell.errorFromBiff((short) value) : value);
    }

    @Override
    public double getDouble() {
        return value;
    }

    @Override
    public TextBuffer evaluate(CacheOwner owner) {
        if (!error)
            return new TextBuffer(Integer.toString(value));
        switch (value) {
            case 0x00:
                return new TextBuffer("#NULL!");
            case 0x07:
                return new TextBuffer("#DIV/0!");
            case 0x0F:
                return new TextBuffer("#VALUE!");
            case 0x17:
                return new TextBuffer("#REF!");
            case 0x1D:
                return new TextBuffer("#NAME?");
            case 0x24:
                return new TextBuffer("#NUM!");
            default:
                return new TextBuffer("#N/A");
        }
    }

    @Override
    protected int kind() {
        return error ? ERROR : NUMBER;
    }
}
