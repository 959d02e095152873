package com.selnotia.drawing;

/**
 * The data table shown under a chart, with its borders and keys.
 */
public class DataTable
{
    protected boolean visible;
    protected boolean horizontalBorder = true;
    protected boolean verticalBorder = true;
    protected boolean outline = true;
    protected boolean showKeys;

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public boolean hasHorizontalBorder()
    {
        return horizontalBorder;
    }

    public void setHorizontalBorder(boolean horizontalBorder)
    {
        this.horizontalBorder = horizontalBorder;
    }

    public boolean hasVerticalBorder()
    {
        return verticalBorder;
    }

    public void setVerticalBorder(boolean verticalBorder)
    {
        this.verticalBorder = verticalBorder;
    }

    public boolean hasOutline()
    {
        return outline;
    }

    public void setOutline(boolean outline)
    {
        this.outline = outline;
    }

    public boolean showsKeys()
    {
        return showKeys;
    }

    public void setShowKeys(boolean showKeys)
    {
        this.showKeys = showKeys;
    }
}
