package com.selnotia.graphics;

import com.selnotia.chart.FormatContext;
import com.selnotia.draw.RGBColor;
import com.selnotia.model.Property;

/**
 * A format property set of a drawn chart part whose colors are palette indices of the chart's
 * format context.
 */
public abstract class GraphicFormat extends Property
{
    protected GraphicFormat(FormatContext context)
    {
        super(context);
    }

    /**
     * Gives a color that names a palette index the RGB of that entry.
     */
    public void resolveColor(RGBColor color)
    {
        context.resolveColor(color);
    }
}
