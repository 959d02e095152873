package com.selnotia.drawing;

/**
 * The scale of a date axis: bounds, units and their time units (0 days, 1 months, 2 years), each automatic until set.
 */
public class DateScale extends BoundedScale
{
    protected int labelOffset = 100;
    protected short baseUnit;
    protected boolean autoBaseUnit = true;
    protected int majorUnit;
    protected short majorTimeUnit;
    protected int minorUnit;
    protected short minorTimeUnit;

    public int getLabelOffset()
    {
        return labelOffset;
    }

    public short getBaseUnit()
    {
        return baseUnit;
    }

    public boolean isAutoBaseUnit()
    {
        return autoBaseUnit;
    }

    public int getMajorUnit()
    {
        return majorUnit;
    }

    public short getMajorTimeUnit()
    {
        return majorTimeUnit;
    }

    public int getMinorUnit()
    {
        return minorUnit;
    }

    public short getMinorTimeUnit()
    {
        return minorTimeUnit;
    }

    /** The unit the dates of the axis are counted in (0 days, 1 months, 2 years). */
    public void setBaseUnit(short baseUnit)
    {
        this.baseUnit = baseUnit;
        autoBaseUnit = false;
    }

    public void setAutoBaseUnit(boolean autoBaseUnit)
    {
        this.autoBaseUnit = autoBaseUnit;
    }

    /** A fixed step between major ticks: count units of the time unit given. */
    public void setMajorUnit(int count, short timeUnit)
    {
        majorUnit = count;
        majorTimeUnit = timeUnit;
        autoMajorUnit = false;
    }

    public void setMinorUnit(int count, short timeUnit)
    {
        minorUnit = count;
        minorTimeUnit = timeUnit;
        autoMinorUnit = false;
    }
}
