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

    /** A fixed maximum; the scale no longer finds its own. */
    public void setMax(double max)
    {
        this.max = max;
        autoMax = false;
    }

    /** A fixed minimum; the scale no longer finds its own. */
    public void setMin(double min)
    {
        this.min = min;
        autoMin = false;
    }

    /** A fixed step between major ticks; the scale no longer finds its own. */
    public void setMajorUnit(double majorUnit)
    {
        this.majorUnit = majorUnit;
        autoMajorUnit = false;
    }

    public void setMinorUnit(double minorUnit)
    {
        this.minorUnit = minorUnit;
        autoMinorUnit = false;
    }

    public void setAutoMajorUnit(boolean autoMajorUnit)
    {
        this.autoMajorUnit = autoMajorUnit;
    }

    public void setAutoMinorUnit(boolean autoMinorUnit)
    {
        this.autoMinorUnit = autoMinorUnit;
    }
}
