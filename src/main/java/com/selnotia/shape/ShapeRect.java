package com.selnotia.shape;

import com.selnotia.graphics.Session;

/**
 * The rectangle a shape covers in a view, kept with the mode of the last update; a rectangle that
 * is out of date is taken again by the view before it is used.
 */
public class ShapeRect
{
    private final Shape shape;
    private final Session bounds = new Session();
    private int mode;
    private boolean stale = true;

    public ShapeRect(Shape shape)
    {
        this.shape = shape;
    }

    public Shape getShape()
    {
        return shape;
    }

    public Session getBounds()
    {
        return bounds;
    }

    public void setBounds(Session rect)
    {
        bounds.copyFrom(rect);
        stale = false;
    }

    /**
     * Marks the rectangle out of date for an update in the given mode.
     */
    public void update(int mode)
    {
        this.mode = mode;
        this.stale = true;
    }

    public int getMode()
    {
        return mode;
    }

    public boolean isStale()
    {
        return stale;
    }

    private boolean used;

    /** Marks the shape's place in use, before a save drops what is unused. */
    public void markUsed()
    {
        used = true;
    }

    public boolean isUsed()
    {
        return used;
    }
}
