package com.selnotia.chart;

/**
 * The laid-out picture of a chart's plot: the horizontal and vertical axes, the content between
 * them, and whether the picture still matches the chart.
 */
public class PlotView
{
    public final Layout horizontal = new Layout();
    public final Layout vertical = new Layout();
    public final ShapeContext content = new ShapeContext();
    private boolean upToDate;

    public boolean isUpToDate()
    {
        return upToDate;
    }

    /**
     * A view that is no longer up to date lays out its axes and content again.
     */
    public void setUpToDate(boolean upToDate)
    {
        this.upToDate = upToDate;
        if (!upToDate)
        {
            horizontal.invalidate();
            vertical.invalidate();
            content.refresh();
        }
    }
}
