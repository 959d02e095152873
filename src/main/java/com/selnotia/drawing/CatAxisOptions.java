package com.selnotia.drawing;

/**
 * The category axis settings a reader sets.
 */
public class CatAxisOptions extends CategoryScale
{
    public void setLabelOffset(int labelOffset)
    {
        this.labelOffset = labelOffset;
    }

    public void setTickLabelSkip(int tickLabelSkip)
    {
        this.tickLabelSkip = tickLabelSkip;
    }

    public void setTickMarkSkip(int tickMarkSkip)
    {
        this.tickMarkSkip = tickMarkSkip;
    }
}
