package com.selnotia.graphics;

import com.selnotia.draw.RGBColor;

/**
 * The line of a drawn part as the chart API sees it: its color, whether it is the automatic
 * color, its style and width (in EMU), whether it is hidden, and whether it was changed.
 */
public interface LineFormat
{
    RGBColor getColor();

    void setColor(RGBColor color);

    boolean isDefaultColor();

    boolean isChanged();

    void markChanged();

    int getStyle();

    void setStyle(int style);

    int getWidth();

    void setWidth(int width);

    boolean isHidden();
}
