package com.selnotia.drawing;

/**
 * The scale of a value axis: bounds and units, each automatic until set, a log scale, and the display units (0 none, -1 custom).
 */
public class ValueScale extends AxisScale
{
    protected boolean autoMax = true;
    protected boolean autoMin = true;
    protected double max;
    protected double min;
    protected boolean autoMajorUnit = true;
    protected boolean autoMinorUnit = true;
    protected double majorUnit;
    protected double minorUnit;
    protected boolean logarithmic;
    public short displayUnit;
    public short customUnit;

    public boolean isAutoMax()
    {
        return autoMax;
    }

    public void setAutoMax(boolean autoMax)
    {
        this.autoMax = autoMax;
    }

    public boolean isAutoMin()
    {
        return autoMin;
    }

    public void setAutoMin(boolean autoMin)
    {
        this.autoMin = autoMin;
    }

    public double getMax()
    {
        return max;
    }

    public double getMin()
    {
        return min;
    }

    public boolean isAutoMajorUnit()
    {
        return autoMajorUnit;
    }

    public boolean isAutoMinorUnit()
    {
        return autoMinorUnit;
    }

    public double getMajorUnit()
    {
        return majorUnit;
    }

    public double getMinorUnit()
    {
        return minorUnit;
    }

    public boolean isLogarithmic()
    {
        return logarithmic;
    }

    public void setLogScale(boolean logarithmic)
    {
        this.logarithmic = logarithmic;
    }
}
