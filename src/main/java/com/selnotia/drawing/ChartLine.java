package com.selnotia.drawing;

import com.selnotia.shape.FillFormat;

/**
 * A line of a chart group or an axis, such as drop lines or gridlines, with its format.
 */
public class ChartLine
{
    protected boolean visible;
    protected FillFormat format = new FillFormat();

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public FillFormat getShapeProperties()
    {
        return format;
    }

    /** The format as a reader fills it: a line a file gives is shown. */
    public RegionShape getShapeFormat()
    {
        visible = true;
        return new RegionShape(this, format);
    }
}
