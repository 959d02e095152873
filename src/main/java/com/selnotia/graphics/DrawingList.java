package com.selnotia.graphics;

import com.selnotia.biff.ShapeView;

import java.util.ArrayList;

/**
 * The views of the drawn objects of a sheet, in drawing order: each is the view of one shape
 * (its shape is drawn again when the view is invalidated).
 */
public class DrawingList
{
    private final ArrayList<ShapeView> views = new ArrayList<ShapeView>();

    public void add(ShapeView view)
    {
        if (!views.contains(view))
            views.add(view);
    }

    public void remove(ShapeView view)
    {
        views.remove(view);
    }

    public int size()
    {
        return views.size();
    }

    public ShapeView get(int index)
    {
        return views.get(index);
    }
}
