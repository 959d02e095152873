package com.selnotia.picture;

/**
 * The editors of a drawing that follow the changes of its objects: a view of an object joins it
 * when attached and leaves it when released.
 */
public interface ChangeSet extends com.selnotia.drawing.EventSet
{
}
