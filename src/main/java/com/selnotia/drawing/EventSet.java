package com.selnotia.drawing;

/**
 * The editors of a view that are told of its events (mouse and key input, changes of the shapes
 * they edit): an editor joins when it is attached to its shape and leaves when detached.
 */
public interface EventSet
{
    void add(ObjectEditor editor);

    void remove(ObjectEditor editor);
}
