package com.selnotia.drawing;

/**
 * Makes the drawing object of one kind that goes into a container (a chart, a drop-down list).
 */
public interface ObjectFactory
{
    /** The new object placed in container, or null when the factory makes no object of its kind. */
    DrawingObject createObject(ObjectContainer container);
}
