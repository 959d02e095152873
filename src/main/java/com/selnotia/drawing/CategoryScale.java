package com.selnotia.drawing;

/**
 * The scale of a category axis: label offset, label and tick mark intervals, and whether values cross between categories.
 */
public class CategoryScale extends AxisScale implements CrossSettings
{
    protected int labelOffset = 100;
    protected int tickLabelSkip = 1;
    protected int tickMarkSkip = 1;
    protected boolean crossBetween = true;

    public int getLabelOffset()
    {
        return labelOffset;
    }

    public int getTickLabelSkip()
    {
        return tickLabelSkip;
    }

    public int getTickMarkSkip()
    {
        return tickMarkSkip;
    }

    public boolean isBetween()
    {
        return crossBetween;
    }

    public void setCrossBetween(boolean crossBetween)
    {
        this.crossBetween = crossBetween;
    }

    /** Every skip-th category is labelled. */
    public void setTickLabelSkip(int skip)
    {
        tickLabelSkip = skip;
    }

    /** A tick mark stands after every skip-th category. */
    public void setTickMarkSkip(int skip)
    {
        tickMarkSkip = skip;
    }
}
