package com.selnotia.draw;

/**
 * A color given by a value, which is a palette index or a color code (-1 when unset), and the RGB
 * it stands for.
 */
public class RGBColor
{
    private int value;
    private int rgb;

    /**
     * The value serves as the RGB too.
     */
    public RGBColor(int value)
    {
        this(value, value);
    }

    public RGBColor(byte index)
    {
        this(index & 0xFF);
    }

    public RGBColor(int value, int rgb)
    {
        this.value = value;
        this.rgb = rgb;
    }

    public RGBColor(RGBColor other)
    {
        this(other.value, other.rgb);
    }

    public int getIndex()
    {
        return value;
    }

    /**
     * The value: the palette index or color code, as getIndex.
     */
    public int getValue()
    {
        return value;
    }

    /** The palette index as a byte, as a file stores it: -1 when unset. */
    public byte getColorIndex()
    {
        return (byte) value;
    }

    public void setIndex(int value)
    {
        this.value = value;
    }

    public int getRGB()
    {
        return rgb;
    }

    /**
     * The color as 0xRRGGBB.
     */
    public int getPixel()
    {
        return rgb & 0xFFFFFF;
    }

    public void setRGB(int rgb)
    {
        this.rgb = rgb;
    }

    public boolean sameAs(RGBColor other)
    {
        return other != null && value == other.value && rgb == other.rgb;
    }
}
