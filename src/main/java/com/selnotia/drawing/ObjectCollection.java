package com.selnotia.drawing;

import com.selnotia.shape.Shape;

import java.util.ArrayList;

/**
 * Shapes of a sheet, in order.
 */
public class ObjectCollection
{
    private final ArrayList<Shape> items = new ArrayList<Shape>();

    public void add(Shape shape)
    {
        items.add(shape);
    }

    public void remove(Shape shape)
    {
        items.remove(shape);
    }

    public int size()
    {
        return items.size();
    }

    public Shape get(int index)
    {
        return items.get(index);
    }
}
