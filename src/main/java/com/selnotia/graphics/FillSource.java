package com.selnotia.graphics;

/**
 * The brush of a Canvas, kept to be put back later.
 */
public class FillSource
{
    private final int color;

    public FillSource(int color)
    {
        this.color = color;
    }

    public int getColor()
    {
        return color;
    }
}
