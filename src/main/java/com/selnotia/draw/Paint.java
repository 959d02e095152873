package com.selnotia.draw;

/**
 * What a shape is filled with: a color that a later color may replace.
 */
public abstract class Paint
{
    protected int color = -1;

    public int getColor()
    {
        return color;
    }

    public void setColor(int color)
    {
        this.color = color;
    }
}
