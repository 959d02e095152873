package com.selnotia.geom;

/**
 * A rectangle in long units (twips or EMUs) given by its edges.
 */
public class LongRect
{
    public long left;
    public long top;
    public long right;
    public long bottom;

    public long width()
    {
        return right - left;
    }

    public long height()
    {
        return bottom - top;
    }
}
