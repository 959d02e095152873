package com.selnotia.picture;

import com.selnotia.draw.RGBColor;

/**
 * The fill of a drawn object as it is edited: whether it is filled, and its fore and back colors
 * (the back color is the second color of a pattern or gradient).
 */
public class FillFormat
{
    private boolean filled;
    private RGBColor foreColor = new RGBColor(0xFFFFFF, 0xFFFFFF);
    private RGBColor backColor = new RGBColor(0xFFFFFF, 0xFFFFFF);

    /** No fill, white colors. */
    public void reset()
    {
        filled = false;
        foreColor = new RGBColor(0xFFFFFF, 0xFFFFFF);
        backColor = new RGBColor(0xFFFFFF, 0xFFFFFF);
    }

    public boolean isFilled()
    {
        return filled;
    }

    public void setFilled(boolean filled)
    {
        this.filled = filled;
    }

    public RGBColor getForeColor()
    {
        return foreColor;
    }

    /** The fore color, which fills the object. */
    public void setForeColor(RGBColor color)
    {
        foreColor = color;
        filled = true;
    }

    public RGBColor getBackColor()
    {
        return backColor;
    }

    public void setBackColor(RGBColor color)
    {
        backColor = color;
    }
}
