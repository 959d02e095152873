package com.selnotia.draw.color;

import com.selnotia.graphics.Palette;

/**
 * The twelve colors of a theme in their file order (0 light 1 to 11 followed hyperlink), each
 * with the color of the standard theme. getIndex gives the palette slot a theme color maps to
 * where only palette colors can be used: the editable slot of the standard palette nearest to it.
 */
public enum ThemeColor
{
    LIGHT_1(0xFFFFFF),
    DARK_1(0x000000),
    LIGHT_2(0xEEECE1),
    DARK_2(0x1F497D),
    ACCENT_1(0x4F81BD),
    ACCENT_2(0xC0504D),
    ACCENT_3(0x9BBB59),
    ACCENT_4(0x8064A2),
    ACCENT_5(0x4BACC6),
    ACCENT_6(0xF79646),
    HYPERLINK(0x0000FF),
    FOLLOWED_HYPERLINK(0x800080);

    private final int rgb;

    ThemeColor(int rgb)
    {
        this.rgb = rgb;
    }

    /** The color of the standard theme, as 0xRRGGBB. */
    public int getRgb()
    {
        return rgb;
    }

    /** The palette slot of the standard palette nearest to the color. */
    public int getIndex()
    {
        return new Palette().nearestIndex(rgb, 0);
    }
}
