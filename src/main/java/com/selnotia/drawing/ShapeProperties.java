package com.selnotia.drawing;

import com.selnotia.paint.Fill;
import com.selnotia.paint.LineStyle;
import com.selnotia.shape.FillFormat;

/**
 * The fill and line of a chart part for a writer, over the fill and line objects of the part.
 */
public class ShapeProperties extends FillFormat
{
    protected Object owner;

    public Object getOwner()
    {
        return owner;
    }

    public ShapeProperties(Object owner, Fill fill, LineStyle line)
    {
        super(fill, line);
        this.owner = owner;
    }
}
