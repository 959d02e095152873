package com.selnotia.picture;

/**
 * Makes the shapes of one kind for a drawing page (a tool drawing a new object asks its factory).
 */
public interface ShapeFactory extends com.selnotia.drawing.ObjectFactory
{
    /** A new shape for the page; null when the factory makes none of its kind. */
    DrawingShape createShape(DrawingPage page);

    /** A drawing object for a container: a shape when the container is a drawing page. */
    default com.selnotia.drawing.DrawingObject createObject(com.selnotia.drawing.ObjectContainer container)
    {
        return container instanceof DrawingPage ? createShape((DrawingPage) container) : null;
    }
}
