package com.selnotia.picture;

import com.selnotia.enums.GradientPresetId;

/**
 * A gradient fill as the chart API sets it: how its colors stop (one color, two colors or a
 * preset), the shape it is shaded in, the preset colors and the angle of the shading.
 */
public interface GradientSettings
{
    /**
     * How the colors of a gradient stop.
     */
    enum Stops
    {
        ONE_COLOR, TWO_COLORS, PRESET
    }

    /**
     * The shading style of a gradient.
     */
    enum Shape
    {
        HORIZONTAL, VERTICAL, DIAGONAL_UP, DIAGONAL_DOWN, FROM_CORNER, FROM_CENTER
    }

    Stops getGradientStops();

    Shape getGradientShape();

    GradientPresetId getColorSpace();

    int getGradientAngle();

    boolean isSeriesVisible();

    void setSeriesVisible(boolean visible);
}
