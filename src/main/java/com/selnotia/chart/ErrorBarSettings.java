package com.selnotia.chart;

import com.selnotia.biff.Evaluation;
import com.selnotia.drawing.ErrorBar;

/**
 * The error bars of a series in one direction as the chart engine sets them: shown or not, the
 * kind of their amount (0 fixed, 1 percent, 2 standard deviation, 3 standard error, 4 custom
 * values), the amount, and for custom values the formula they come from. Placed in a legend it
 * is a layout item of the room its key takes.
 */
public class ErrorBarSettings extends ErrorBar implements LayoutItem
{
    /** The custom values, when the source type is 4. */
    public Evaluation values;
    private int width;
    private int height;

    public boolean isVisible()
    {
        return isEnabled();
    }

    public void setVisible(boolean visible)
    {
        setEnabled(visible);
    }

    public short getSourceType()
    {
        return (short) getValueType();
    }

    public void setSourceType(short type)
    {
        setValueType(type);
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    /**
     * The room the item takes where it is laid out.
     */
    public void setExtent(int width, int height)
    {
        this.width = width;
        this.height = height;
    }
}
