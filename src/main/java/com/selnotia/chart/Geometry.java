package com.selnotia.chart;

/**
 * The int rectangle of a chart item: its origin and size.
 */
public class Geometry extends com.selnotia.draw.Area
{
    private SelectionTarget target;

    public int right()
    {
        return left + width;
    }

    public int bottom()
    {
        return top + height;
    }

    public int centerX()
    {
        return left + width / 2;
    }

    public int centerY()
    {
        return top + height / 2;
    }

    /**
     * The chart item the rectangle belongs to.
     */
    public SelectionTarget getTarget()
    {
        return target;
    }

    public void setTarget(SelectionTarget target)
    {
        this.target = target;
    }
}
