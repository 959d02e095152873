package com.selnotia.drawing;

/**
 * An object an ObjectFactory puts on a sheet's drawing, such as an embedded chart or a drop-down
 * list. Its editors on a view are built from its properties.
 */
public interface DrawingObject
{
    /**
     * The properties a view keeps of a drawing object, with the factory the object's editors come
     * from.
     */
    interface Properties
    {
        Object getFactory();
    }
}
