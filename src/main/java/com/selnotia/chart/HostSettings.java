package com.selnotia.chart;

/**
 * The settings of a chart's view: its zoom in percent, whether grid lines show, and whether tool
 * tips show while an item is dragged.
 */
public class HostSettings
{
    private int zoom = 100;
    private boolean gridVisible = true;
    private boolean tooltips = true;

    public int getZoom()
    {
        return zoom;
    }

    public void setZoom(int zoom)
    {
        this.zoom = zoom;
    }

    public boolean isGridVisible()
    {
        return gridVisible;
    }

    public void setGridVisible(boolean gridVisible)
    {
        this.gridVisible = gridVisible;
    }

    public boolean isTooltips()
    {
        return tooltips;
    }

    public void setTooltips(boolean tooltips)
    {
        this.tooltips = tooltips;
    }
}
