package com.selnotia.drawing;

import com.selnotia.shape.FillFormat;

/**
 * A chart part's format as a reader fills it in: the part and its fill and line.
 */
public class RegionShape extends FillFormat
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

    /**
     * A region of owner in format; as a fill format itself it shares format's fill and line, so
     * what a reader sets on the region lands in the part's format.
     */
    public RegionShape(Object owner, FillFormat format)
    {
        super(format != null ? format.getFill() : new com.selnotia.paint.Fill(),
                format != null ? format.getLine() : new com.selnotia.paint.LineStyle());
        this.owner = owner;
        this.format = format;
    }
}
