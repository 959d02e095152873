package com.selnotia.picture;

import java.util.ArrayList;

/**
 * The objects a view lays out on its own, in the order they were added.
 */
public class ObjectLayout
{
    private final ArrayList<DrawObject> objects = new ArrayList<DrawObject>();

    public void add(DrawObject object)
    {
        if (!objects.contains(object))
            objects.add(object);
    }

    public void clear()
    {
        objects.clear();
    }

    public boolean includes(DrawObject object)
    {
        return objects.contains(object);
    }

    public int size()
    {
        return objects.size();
    }
}
