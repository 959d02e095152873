package com.selnotia.picture;

/**
 * Makes the shapes of one kind for a drawing page (a tool drawing a new object asks its factory).
 */
public interface ShapeFactory
{
    /** A new shape for the page; null when the factory makes none of its kind. */
    DrawingShape createShape(DrawingPage page);
}
