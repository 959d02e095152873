package com.selnotia.graphics;

/**
 * The pen and text color of a Canvas, kept to be put back later.
 */
public class PenState
{
    private final int penColor;
    private final short lineStyle;
    private final int textColor;

    public PenState(int penColor, short lineStyle, int textColor)
    {
        this.penColor = penColor;
        this.lineStyle = lineStyle;
        this.textColor = textColor;
    }

    public int getPenColor()
    {
        return penColor;
    }

    public short getLineStyle()
    {
        return lineStyle;
    }

    public int getTextColor()
    {
        return textColor;
    }
}
