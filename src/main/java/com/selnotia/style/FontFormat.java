package com.selnotia.style;

import com.selnotia.draw.RGBColor;

/**
 * The font part of a differential format: the name, the size, style, weight, underline, family
 * and character set (as the format record keeps them), and the color.
 */
public class FontFormat {
    public String name;
    public final ExtendedFormat attributes = new ExtendedFormat();
    public RGBColor color;
}
