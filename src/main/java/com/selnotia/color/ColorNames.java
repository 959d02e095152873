package com.selnotia.color;

import java.awt.Color;
import java.util.HashMap;
import java.util.Locale;

/**
 * The colors that files and style texts name instead of giving their RGB value: the sixteen basic
 * colors of HTML, the system text color (windowtext) and a few common others.
 */
public final class ColorNames {

    private static final HashMap<String, Color> COLORS = new HashMap<String, Color>();

    static {
        put("black", 0x000000);
        put("silver", 0xC0C0C0);
        put("gray", 0x808080);
        put("grey", 0x808080);
        put("white", 0xFFFFFF);
        put("maroon", 0x800000);
        put("red", 0xFF0000);
        put("purple", 0x800080);
        put("fuchsia", 0xFF00FF);
        put("magenta", 0xFF00FF);
        put("green", 0x008000);
        put("lime", 0x00FF00);
        put("olive", 0x808000);
        put("yellow", 0xFFFF00);
        put("navy", 0x000080);
        put("blue", 0x0000FF);
        put("teal", 0x008080);
        put("aqua", 0x00FFFF);
        put("cyan", 0x00FFFF);
        put("orange", 0xFFA500);
        put("windowtext", 0x000000);
        put("window", 0xFFFFFF);
        put("automatic", 0x000000);
    }

    private ColorNames() {
    }

    private static void put(String name, int rgb) {
        COLORS.put(name, new Color(rgb));
    }

    /**
     * The color of a name, case ignored; a name that is a number (#RRGGBB or 0xRRGGBB) gives that
     * color, and any other name black.
     */
    public static Color lookup(String name) {
        if (name == null) {
            return Color.BLACK;
        }
        Color c = COLORS.get(name.trim().toLowerCase(Locale.ROOT));
        if (c != null) {
            return c;
        }
        try {
            return Color.decode(name.trim());
        } catch (NumberFormatException e) {
            return Color.BLACK;
        }
    }
}
