package com.selnotia.drawing;

import com.selnotia.picture.DrawObject;

import java.util.ArrayList;

/**
 * The drawn objects of a sheet, in drawing order.
 */
public class ShapeList
{
    private final ArrayList<DrawObject> items = new ArrayList<DrawObject>();

    public void add(DrawObject object)
    {
        items.add(object);
    }

    public void remove(DrawObject object)
    {
        items.remove(object);
    }

    public int size()
    {
        return items.size();
    }

    public int getCount()
    {
        return size();
    }

    public int getShapeCount()
    {
        return items.size();
    }

    public DrawObject get(int index)
    {
        return items.get(index);
    }

    public DrawObject getShape(int index)
    {
        return items.get(index);
    }
}
