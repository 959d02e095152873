package com.selnotia.paint;

/**
 * A color of a chart part: a palette index or a 0xRRGGBB value.
 */
public class ColorRef
{
    private final int value;
    private final boolean indexed;

    public ColorRef(int value, boolean indexed)
    {
        this.value = value;
        this.indexed = indexed;
    }

    public boolean isIndexed()
    {
        return indexed;
    }

    public int getIndex()
    {
        return indexed ? value : -1;
    }

    public int getColor()
    {
        return indexed ? com.selnotia.graphics.Palette.toRgb(value) : value & 0xFFFFFF;
    }
}
