package com.selnotia.drawing;

import com.selnotia.chart.HandleHost;
import com.selnotia.chart.HandleTracker;

/**
 * The selection of a chart's drawing view: what lies at a point of the view, the handles of the
 * selected item, and rebuilding the picture of the chart.
 */
public class DrawingRenderer extends HandleTracker
{
    private final HandleHost host;

    public DrawingRenderer(HandleHost host)
    {
        super(host);
        this.host = host;
    }

    /**
     * The kind of handle at a point of the view (0 over none); with pendingOnly only the handles
     * of an item being placed count.
     */
    public short hitTest(int x, int y, boolean pendingOnly)
    {
        return kindAt(x, y, pendingOnly);
    }

    /**
     * Lays the chart out and paints it again.
     */
    public void rebuild()
    {
        host.invalidate();
    }

    public boolean isReadOnly()
    {
        return host.getBook().getViewContext() != null && host.getBook().getViewContext().isReadOnly();
    }
}
