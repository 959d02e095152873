package com.selnotia.graphics;

import com.selnotia.enums.GradientFill;

/**
 * The fill of a drawn part as the chart API sees it: solid, gradient or pattern, its colors
 * (palette indices or RGB), whether it is the automatic color, its name and transparency.
 */
public interface FillFormat
{
    void setName(String name);

    String getName();

    GradientFill getGradientType();

    int getColor();

    int getBackColor();

    void setColor(int color);

    /**
     * Sets the pattern, foreground and background colors at once.
     */
    void setColors(int pattern, int foreground, int background);

    boolean isSolid();

    boolean isGradient();

    boolean isDefaultColor();

    boolean isPattern();

    int getPattern();

    boolean isTiled();

    void clear();

    double getTransparency();

    void setTransparency(double transparency);
}
