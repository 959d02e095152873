package com.selnotia.sheet;

import com.selnotia.format.ColorRecord;

/**
 * One fill of the styles part as read, before the cell formats that name it by position take it
 * over: the pattern code, its two colors, and for a gradient the shading style and variant.
 */
class FillEntry {
    int patternType;
    ColorRecord fgColor;
    ColorRecord bgColor;
    /** shading style of a gradient, see XmlReaderBase.gradientKey; 0 for none */
    int gradientName;
    /** variant of the shading style, from 1 */
    int gradientType;
}
