package com.selnotia.draw;

/**
 * A fill: a pattern code (0 none, 1 solid, 2 and up hatchings) and the 0xRRGGBB color it is drawn
 * in.
 */
public class FillPattern
{
    private final int pattern;
    private final int color;

    public FillPattern(int pattern)
    {
        this(pattern, 0);
    }

    public FillPattern(int pattern, int color)
    {
        this.pattern = pattern;
        this.color = color;
    }

    public int getPattern()
    {
        return pattern;
    }

    public int getColor()
    {
        return color;
    }
}
