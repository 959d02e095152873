package com.selnotia.drawing;

import java.util.ArrayList;

/**
 * The legend of a chart: whether shown, where (0 bottom, 1 corner, 2 top, 3 right, 4 left), whether it overlays the plot, and its entries.
 */
public class Legend extends TextShape
{
    protected boolean visible;
    protected short position = 3;
    public Boolean overlay;
    protected final ArrayList<LegendEntry> entries = new ArrayList<LegendEntry>();
    /** The legend is its own text frame: its layout, fill, line and text properties. */
    protected TextShape textFrame = this;

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public short getPosition()
    {
        return position;
    }

    public TextShape getTextFrame()
    {
        return textFrame;
    }

    public TextShape getTextShape()
    {
        return textFrame;
    }

    public LegendEntry getEntry(int index)
    {
        while (entries.size() <= index)
            entries.add(new LegendEntry());
        return entries.get(index);
    }

    public int getEntryCount()
    {
        return entries.size();
    }
}
