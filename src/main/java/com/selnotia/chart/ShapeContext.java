package com.selnotia.chart;

/**
 * Where the shapes of a chart part are laid out: their layout, which a refresh drops, and the
 * room the plot leaves before the first and after the last value of an axis, in units of the
 * axis.
 */
public class ShapeContext
{
    private final Layout layout = new Layout();
    private final double[] margins = new double[2];

    public Layout getLayout()
    {
        return layout;
    }

    public void refresh()
    {
        layout.invalidate();
    }

    /**
     * The room at the end of an axis (atMax) or at its start.
     */
    public double measure(boolean atMax)
    {
        return margins[atMax ? 1 : 0];
    }

    public void setMargin(boolean atMax, double units)
    {
        margins[atMax ? 1 : 0] = units;
        refreshContext();
    }

    /**
     * The axes changed: the layout is made again.
     */
    public void refreshContext()
    {
        layout.invalidate();
    }
}
