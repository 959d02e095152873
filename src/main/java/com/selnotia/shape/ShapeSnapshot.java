package com.selnotia.shape;

import com.selnotia.graphics.Session;

/**
 * What a shape was before an update: the rectangle it covered and its rotation, kept to be
 * compared with what it is after.
 */
public class ShapeSnapshot
{
    private final Shape shape;
    private final Session bounds = new Session();
    private final int angle;

    public ShapeSnapshot(Shape shape, Session bounds)
    {
        this.shape = shape;
        if (bounds != null)
            this.bounds.copyFrom(bounds);
        this.angle = shape.getAngle();
    }

    public Shape getShape()
    {
        return shape;
    }

    public Session getBounds()
    {
        return bounds;
    }

    public int getAngle()
    {
        return angle;
    }
}
