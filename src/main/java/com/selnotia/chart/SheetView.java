package com.selnotia.chart;

/**
 * The selection state of a chart as its view context keeps it.
 */
public abstract class SheetView
{
    protected final ViewContext context;

    protected SheetView(ViewContext context)
    {
        this.context = context;
    }

    public ViewContext getContext()
    {
        return context;
    }
}
