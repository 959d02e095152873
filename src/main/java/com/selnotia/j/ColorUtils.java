package com.selnotia.j;

/**
 * Colors as the XML files write them.
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    /** The color 0xRRGGBB as six hex digits, RRGGBB. */
    public static String toHex(int rgb) {
        return String.format("%06X", rgb & 0xFFFFFF);
    }
}
