package com.selnotia.drawing;

import com.selnotia.shape.FillFormat;
import com.selnotia.sheet.ShapeFormat;

/**
 * One point of a series with a format of its own: fill and line, explosion, inversion of
 * negative values, marker and data label.
 */
public class DataPoint
{
    /** The data label of the point. */
    public DataLabel label = new DataLabels();

    private final FillFormat format = new FillFormat();
    private final MarkerStyle marker = new MarkerStyle();
    private boolean formatted;
    private boolean markerSet;
    private int explosion;
    private Boolean invertIfNegative;

    public void enableFormat()
    {
        formatted = true;
    }

    public boolean hasFormat()
    {
        return formatted;
    }

    public FillFormat getFillFormat()
    {
        return format;
    }

    /**
     * The point's format as a range of cells reads it.
     */
    public ShapeFormat getShape()
    {
        return new ShapeFormat(null, this, format);
    }

    public void setAutoFill()
    {
        format.getFillProps().reset();
    }

    public MarkerStyle getMarker()
    {
        markerSet = true;
        return marker;
    }

    public MarkerSet getMarkers()
    {
        return marker;
    }

    public boolean hasMarker()
    {
        return markerSet && !marker.isEmpty();
    }

    public int getExplosion()
    {
        return explosion;
    }

    public void setExplosion(int explosion)
    {
        this.explosion = explosion;
    }

    public boolean isExploded()
    {
        return explosion > 0;
    }

    public boolean hasInvertIfNegative()
    {
        return invertIfNegative != null;
    }

    public boolean isInvertIfNegative()
    {
        return invertIfNegative != null && invertIfNegative;
    }

    public void setInvertIfNegative(boolean invert)
    {
        this.invertIfNegative = invert;
    }
}
