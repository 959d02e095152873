package com.selnotia.chart;

import com.selnotia.draw.Rect;

/**
 * The rectangle of one item of a set of handles, such as one point of a series.
 */
public class HandleElement extends Rect
{
    public HandleElement(int left, int top, int right, int bottom)
    {
        super(left, top, right, bottom);
    }
}
