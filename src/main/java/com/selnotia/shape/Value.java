package com.selnotia.shape;

/**
 * The state of a shape's geometry at one moment, as read from and written back to the shape.
 */
public class Value
{
    private final Geometry geometry;

    public Value(Geometry geometry)
    {
        this.geometry = geometry;
    }

    public Geometry getGeometry()
    {
        return geometry;
    }
}
