package com.selnotia.drawing;

import com.selnotia.shape.FillFormat;

/**
 * The error bars of a series in one direction: whether shown, the kind of value (0 fixed, 1 percent, 2 standard deviation, 3 standard error, 4 custom), the value, end caps, and the format.
 */
public class ErrorBar
{
    protected boolean enabled;
    protected boolean endCap = true;
    protected double value;
    protected int valueType;
    protected FillFormat format = new FillFormat();

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean hasEndCap()
    {
        return endCap;
    }

    public void setEndCap(boolean endCap)
    {
        this.endCap = endCap;
    }

    public double getValue()
    {
        return value;
    }

    public void setValue(double value)
    {
        this.value = value;
    }

    public int getValueType()
    {
        return valueType;
    }

    public void setValueType(int valueType)
    {
        this.valueType = valueType;
    }

    public FillFormat getShapeProperties()
    {
        return format;
    }

    public FillFormat getShapeFormat()
    {
        return format;
    }
}
