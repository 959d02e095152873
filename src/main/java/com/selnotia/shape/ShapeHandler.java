package com.selnotia.shape;

/**
 * What edits one shape in a view: it says whether a point of the view falls on the shape, which
 * cursor the point shows, and lets go of the shape when the view no longer shows it.
 */
public interface ShapeHandler
{
    boolean containsPoint(int x, int y);

    short getCursorAt(int x, int y);

    void release();
}
