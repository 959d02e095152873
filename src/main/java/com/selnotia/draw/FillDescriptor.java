package com.selnotia.draw;

import com.selnotia.enums.GradientFill;

/**
 * A fill as the chart API describes it: solid, a plain two-color gradient, or a pattern or
 * gradient picture; its name, colors, pattern and transparency.
 */
public interface FillDescriptor
{
    void setName(String name);

    String getName();

    /**
     * The gradient of a picture gradient fill, or null.
     */
    GradientFill getGradient();

    int getStartColor();

    int getEndColor();

    void setColor(int color);

    boolean isPlainGradient();

    boolean isPictureGradient();

    boolean usesPatternColors();

    void setPattern(int patternType, int foreColor, int backColor);

    int getPatternIndex();

    boolean isSolidFill();

    void makeSolid();

    double getFillTransparency();

    void setFillTransparency(double transparency);

    boolean isDefaultFill();
}
