package com.selnotia.style;

import com.selnotia.draw.RGBColor;

/**
 * The border part of a differential format: style and color of each edge and of the diagonal,
 * and the diagonal's directions.
 */
public class BorderFormat {
    public Integer leftStyle, rightStyle, topStyle, bottomStyle, diagonalStyle;
    public RGBColor leftColor, rightColor, topColor, bottomColor, diagonalColor;
    public Boolean diagonalUp, diagonalDown;
}
