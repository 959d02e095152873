package com.selnotia.style;

import com.selnotia.draw.RGBColor;

/**
 * The fill part of a differential format: the pattern and its two colors.
 */
public class FillFormat {
    public Integer pattern;
    public RGBColor foregroundColor;
    public RGBColor backgroundColor;
}
