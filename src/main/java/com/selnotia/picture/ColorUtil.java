package com.selnotia.picture;

import java.awt.Color;

/**
 * Color helpers for drawing.
 */
public class ColorUtil {
    private ColorUtil() {
    }

    /** True for a light color, one whose perceived brightness is at least half. */
    public static boolean isLight(Color color) {
        int brightness = (299 * color.getRed() + 587 * color.getGreen() + 114 * color.getBlue()) / 1000;
        return brightness >= 128;
    }

    /**
     * The RGB of a stored fill color: a palette entry (marked 0x08000000, or a plain slot
     * number), an RGB value, or for a negative value the palette entry dflt.
     */
    public static int toRgb(com.selnotia.graphics.Palette palette, int stored, int dflt) {
        if (stored < 0)
            return palette.getColor(dflt);
        if ((stored & 0x08000000) != 0)
            return palette.getColor(stored & 0xFFFF);
        if (stored < com.selnotia.graphics.Palette.getSize())
            return palette.getColor(stored);
        return stored & 0xFFFFFF;
    }

    /**
     * The stored form of a fill color: a palette slot marked 0x08000000, or the RGB value.
     */
    public static int toStored(com.selnotia.graphics.Palette palette, int color) {
        if (color >= 0 && color < com.selnotia.graphics.Palette.getSize())
            return 0x08000000 | color;
        return color & 0xFFFFFF;
    }
}
