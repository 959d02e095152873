package com.selnotia.graphics;

import com.selnotia.format.FontProperties;

/**
 * How LayoutUtil.layoutText lays out text: the font, the orientation (0 horizontal, 3 rotated a
 * quarter turn), the alignment (1 left, 2 centre, 3 right) and the vertical alignment (0 top, 1
 * centre, 2 bottom).
 */
public class DrawOptions
{
    private FontProperties font;
    private int orientation;
    private int alignment = 1;
    private int verticalAlignment;

    public FontProperties getFont()
    {
        return font;
    }

    public void setFont(FontProperties font)
    {
        this.font = font;
    }

    public int getOrientation()
    {
        return orientation;
    }

    public void setOrientation(int orientation)
    {
        this.orientation = orientation;
    }

    public int getAlignment()
    {
        return alignment;
    }

    public void setAlignment(int alignment)
    {
        this.alignment = alignment;
    }

    public int getVerticalAlignment()
    {
        return verticalAlignment;
    }

    public void setVerticalAlignment(int verticalAlignment)
    {
        this.verticalAlignment = verticalAlignment;
    }
}
