package com.selnotia.draw;

/**
 * A pattern fill: a pattern style (0 none, 1 solid, others hatched) drawn in a foreground color
 * over a background color, or the automatic fill of its part.
 */
public class PatternPaint extends Paint
{
    private int style = 1;
    private int background = -1;
    private boolean automatic;

    public void define(int style, int foreground, int background, boolean automatic)
    {
        this.style = style;
        this.color = foreground;
        this.background = background;
        this.automatic = automatic;
    }

    public int getStyle()
    {
        return style;
    }

    public void setStyle(int style)
    {
        this.style = style;
    }

    public int getBackground()
    {
        return background;
    }

    public boolean isAutomatic()
    {
        return automatic;
    }

    public void setAutomatic(boolean automatic)
    {
        this.automatic = automatic;
    }
}
