package com.selnotia.drawing;

/**
 * The date axis settings a reader sets.
 */
public class DateAxisOptions extends DateScale
{
    public void setMax(double max)
    {
        this.max = max;
    }

    public void setMin(double min)
    {
        this.min = min;
    }

    public void setLabelOffset(int labelOffset)
    {
        this.labelOffset = labelOffset;
    }

    public void setBaseTimeUnit(short unit)
    {
        this.baseUnit = unit;
        this.autoBaseUnit = false;
    }

    public void setMajorUnit(int unit)
    {
        this.majorUnit = unit;
        this.autoMajorUnit = false;
    }

    public void setMajorTimeUnit(short unit)
    {
        this.majorTimeUnit = unit;
    }

    public void setMinorUnit(int unit)
    {
        this.minorUnit = unit;
        this.autoMinorUnit = false;
    }

    public void setMinorTimeUnit(short unit)
    {
        this.minorTimeUnit = unit;
    }
}
