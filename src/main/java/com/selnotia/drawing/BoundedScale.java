package com.selnotia.drawing;

/**
 * The bounds of a value or date scale and whether its major and minor units are automatic, each
 * automatic until set.
 */
public class BoundedScale extends AxisScale
{
    protected boolean autoMax = true;
    protected boolean autoMin = true;
    protected double max;
    protected double min;
    protected boolean autoMajorUnit = true;
    protected boolean autoMinorUnit = true;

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

    public void setAutoMajorUnit(boolean autoMajorUnit)
    {
        this.autoMajorUnit = autoMajorUnit;
    }

    public void setAutoMinorUnit(boolean autoMinorUnit)
    {
        this.autoMinorUnit = autoMinorUnit;
    }
}
