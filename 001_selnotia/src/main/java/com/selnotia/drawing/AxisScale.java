package com.selnotia.drawing;

/**
 * How an axis is scaled and where the crossing axis crosses it: its kind (0 category, 1 value, 2 date, 3 series), its direction, and the crossing point.
 */
public class AxisScale
{
    protected short kind;
    protected boolean reversed;
    protected double crossValue;
    public boolean crossAuto = true;
    public boolean crossMax;
    public boolean crossMin;

    public short getType()
    {
        return kind;
    }

    public short getKind()
    {
        return kind;
    }

    public void setKind(short kind)
    {
        this.kind = kind;
    }

    public boolean isReversed()
    {
        return reversed;
    }

    public void setReversed(boolean reversed)
    {
        this.reversed = reversed;
    }

    public double getCrossValue()
    {
        return crossValue;
    }

    public void setCrossValue(double crossValue)
    {
        this.crossValue = crossValue;
    }

    public boolean crossesAtMax()
    {
        return crossMax;
    }
}
