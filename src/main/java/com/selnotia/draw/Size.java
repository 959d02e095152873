package com.selnotia.draw;

/**
 * An immutable width and height, such as a paper size in twips.
 */
public class Size
{
    public final int width;
    public final int height;

    public Size(int width, int height)
    {
        this.width = width;
        this.height = height;
    }
}
