package com.selnotia.shape;

import com.selnotia.graphics.ShapePropertySource;
import com.selnotia.paint.Fill;
import com.selnotia.paint.LineStyle;

/**
 * The fill, line and shadow of a shape or chart part, which readers fill in and writers read.
 */
public class FillFormat implements ShapePropertySource
{
    private final Fill fill;
    private final LineStyle line;
    private boolean shadow;

    public FillFormat()
    {
        this(new Fill(), new LineStyle());
    }

    public FillFormat(Fill fill, LineStyle line)
    {
        this.fill = fill;
        this.line = line;
    }

    public Fill getFillProps()
    {
        return fill;
    }

    public LineStyle getLineFormat()
    {
        return line;
    }

    public boolean hasFill()
    {
        return fill != null;
    }

    public Fill getFill()
    {
        return fill;
    }

    public boolean hasLine()
    {
        return line != null;
    }

    public LineStyle getLine()
    {
        return line;
    }

    public boolean hasShadow()
    {
        return shadow;
    }

    public void setShadow(boolean shadow)
    {
        this.shadow = shadow;
    }

    public boolean isDefault()
    {
        return (fill == null || fill.isEmpty()) && (line == null || line.isDefault()) && !shadow;
    }

    public void reset()
    {
        if (fill != null)
            fill.reset();
        if (line != null)
            line.reset();
        shadow = false;
    }
}
