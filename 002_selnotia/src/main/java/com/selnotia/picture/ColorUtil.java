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
}
