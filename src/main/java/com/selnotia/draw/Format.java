package com.selnotia.draw;

/**
 * The character format of an edited text as its text component keeps it: the font its runs
 * start from.
 */
public class Format
{
    private final GraphicsContext font;

    public Format(GraphicsContext font)
    {
        this.font = font;
    }

    public GraphicsContext getFont()
    {
        return font;
    }
}
