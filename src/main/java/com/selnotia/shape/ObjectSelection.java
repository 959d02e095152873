package com.selnotia.shape;

/**
 * The objects selected in a view, in the order they were selected.
 */
public interface ObjectSelection
{
    int size();

    Object get(int index);
}
