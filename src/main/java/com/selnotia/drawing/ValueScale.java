package com.selnotia.drawing;

/**
 * The scale of a value axis: bounds and units, each automatic until set, a log scale, and the display units (0 none, -1 custom).
 */
public class ValueScale extends BoundedScale
{
    protected double majorUnit;
    protected double minorUnit;
    protected boolean logarithmic;
    public short displayUnit;
    public short customUnit;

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
}
