package com.selnotia.drawing;

/**
 * The value axis settings a reader sets.
 */
public class ValAxisOptions extends ValueScale
{
    public void setMax(double max)
    {
        this.max = max;
    }

    public void setMin(double min)
    {
        this.min = min;
    }

    public void setMajorUnit(double majorUnit)
    {
        this.majorUnit = majorUnit;
        this.autoMajorUnit = false;
    }

    public void setMinorUnit(double minorUnit)
    {
        this.minorUnit = minorUnit;
        this.autoMinorUnit = false;
    }

    /**
     * A built-in unit (-1 for a custom one) and the custom unit.
     */
    public void setDisplayUnits(short builtIn, short custom)
    {
        this.displayUnit = builtIn;
        this.customUnit = custom;
    }
}
