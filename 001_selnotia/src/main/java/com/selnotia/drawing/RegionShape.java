package com.selnotia.drawing;

import com.selnotia.shape.FillFormat;

/**
 * A chart part's format as a reader fills it in: the part and its fill and line.
 */
public class RegionShape
{
    protected Object owner;
    protected FillFormat format;

    public Object getOwner()
    {
        return owner;
    }

    public FillFormat getFormat()
    {
        return format;
    }

    public RegionShape(Object owner, FillFormat format)
    {
        this.owner = owner;
        this.format = format;
    }
}
