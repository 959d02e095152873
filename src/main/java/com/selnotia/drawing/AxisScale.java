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

    /** Sets the value the crossing axis crosses at; an explicit value replaces the automatic crossing. */
    public void setCrossesAt(double crossValue)
    {
        this.crossValue = crossValue;
        crossAuto = false;
        crossMax = false;
        crossMin = false;
    }

    /**
     * Takes over the kind, direction and crossing of another scale, as an axis does when it
     * changes kind and so its scale.
     */
    public void copyScale(AxisScale other)
    {
        kind = other.kind;
        reversed = other.reversed;
        crossValue = other.crossValue;
        crossAuto = other.crossAuto;
        crossMax = other.crossMax;
        crossMin = other.crossMin;
    }

    public boolean crossesAtMax()
    {
        return crossMax;
    }
}
