package com.selnotia.draw;

import java.util.ArrayList;

/**
 * A list of rectangles, such as the dirty areas of a component or the handles of a selection.
 */
public class RegionSet
{
    private final ArrayList<DirtyRect> rects = new ArrayList<DirtyRect>();

    public void add(int left, int top, int right, int bottom)
    {
        rects.add(new DirtyRect(left, top, right, bottom));
    }

    public void addAll(RegionSet other)
    {
        for (DirtyRect r : other.rects)
            rects.add(new DirtyRect(r));
    }

    public void copyFrom(RegionSet other)
    {
        rects.clear();
        addAll(other);
    }

    /**
     * Replaces every rectangle by the one given.
     */
    public void set(DirtyRect rect)
    {
        rects.clear();
        rects.add(new DirtyRect(rect));
    }

    public void clear()
    {
        rects.clear();
    }

    public int count()
    {
        return rects.size();
    }

    public DirtyRect get(int index)
    {
        return rects.get(index);
    }

    public boolean isEmpty()
    {
        return rects.isEmpty();
    }

    /**
     * Cuts every rectangle to the given area and drops those left empty.
     */
    public void clip(int left, int top, int right, int bottom)
    {
        for (int i = rects.size(); --i >= 0;)
        {
            DirtyRect r = rects.get(i);
            r.set(Math.max(r.left, left), Math.max(r.top, top), Math.min(r.right, right), Math.min(r.bottom, bottom));
            if (r.isEmpty())
                rects.remove(i);
        }
    }

    public void translate(int dx, int dy)
    {
        for (DirtyRect r : rects)
            r.set(r.left + dx, r.top + dy, r.right + dx, r.bottom + dy);
    }

    /**
     * Stores the smallest rectangle that holds every rectangle of the set into bounds; an empty
     * set gives an empty rectangle at the origin.
     */
    public void getBounds(DirtyRect bounds)
    {
        if (rects.isEmpty())
        {
            bounds.set(0, 0, 0, 0);
            return;
        }
        bounds.setFrom(rects.get(0));
        for (DirtyRect r : rects)
            bounds.set(Math.min(bounds.left, r.left), Math.min(bounds.top, r.top), Math.max(bounds.right, r.right), Math.max(bounds.bottom, r.bottom));
    }
}
