package com.selnotia.drawing;

import com.selnotia.shape.FillFormat;

/**
 * The up or down bars of a line chart, which are drawn with their own fill and line.
 */
public class UpDownBar extends BarFormat
{
    public RegionShape getShapeFormat()
    {
        return new RegionShape(this, this);
    }
}
