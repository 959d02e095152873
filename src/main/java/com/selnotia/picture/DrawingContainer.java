package com.selnotia.picture;

/**
 * What holds drawn shapes: a page of a sheet's drawing, or a group on it.
 */
public interface DrawingContainer
{
    /** The drawing the shapes held are drawn on. */
    Drawing getDrawing();

    /** Takes a shape made for it among the shapes it holds. */
    void addShape(DrawingShape shape);
}
