package com.selnotia.drawing;

import com.selnotia.graphics.ShapePropertySource;
import com.selnotia.paint.Fill;
import com.selnotia.paint.LineStyle;
import com.selnotia.shape.FillFormat;

/**
 * A wall or the floor of a 3-D chart: a part of the plot area with a fill and line of its own.
 */
public class WallBox extends RegionShape implements ShapePropertySource
{
    public WallBox(Object owner)
    {
        super(owner, new FillFormat());
    }

    public boolean hasFill()
    {
        return format.hasFill();
    }

    public Fill getFill()
    {
        return format.getFill();
    }

    public boolean hasLine()
    {
        return format.hasLine();
    }

    public LineStyle getLine()
    {
        return format.getLine();
    }

    public boolean hasShadow()
    {
        return format.hasShadow();
    }

    public boolean isDefault()
    {
        return format.isDefault();
    }
}
