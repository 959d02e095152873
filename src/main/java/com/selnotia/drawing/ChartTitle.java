package com.selnotia.drawing;

/**
 * The title of a chart or an axis: its text, whether it is linked to a cell, whether shown, and whether it overlays the plot.
 */
public class ChartTitle extends TextShape
{
    protected boolean visible;
    protected boolean linked;
    public Boolean overlay;

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public boolean isLinked()
    {
        return linked;
    }

    public void setLinked(boolean linked)
    {
        this.linked = linked;
    }
}
