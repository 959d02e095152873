package com.selnotia.chart;

import com.selnotia.draw.LayoutUtil;
import com.selnotia.draw.Rect;
import com.selnotia.draw.RegionSet;

import java.util.ArrayList;

/**
 * A group of a chart's layout: the item it places, the groups inside it, its bounds and the
 * spacing between its children, and the level it is drawn at.
 */
class LayoutGroup
{
    final HandleHost context;
    private final ArrayList<LayoutGroup> children = new ArrayList<LayoutGroup>();
    private LayoutGroup parent;
    private LayoutItem item;
    private final Rect bounds = new Rect();
    private int spacing;
    private int level;

    LayoutGroup(HandleHost context)
    {
        this.context = context;
    }

    /**
     * Puts this group into parent, first or last.
     */
    void attach(LayoutGroup parent, boolean first)
    {
        this.parent = parent;
        if (first)
            parent.children.add(0, this);
        else
            parent.children.add(this);
    }

    LayoutGroup getParent()
    {
        return parent;
    }

    /**
     * Lays the children out one below the other inside the bounds, and offers each shown item to
     * the tracker.
     */
    void layout(LayoutUtil layout, HandleTracker tracker)
    {
        int y = bounds.top;
        int[] extent = new int[2];
        for (LayoutGroup child : children)
        {
            child.getExtent(extent);
            child.bounds.setBounds(bounds.left, y, Math.min(extent[0], bounds.getWidth()), extent[1]);
            y += extent[1] + spacing;
        }
    }

    LayoutItem getItem()
    {
        return item;
    }

    void setItem(LayoutItem item)
    {
        this.item = item;
    }

    int getLevel()
    {
        return level;
    }

    void setLevel(int level)
    {
        this.level = level;
    }

    void defineBounds(int left, int top, int right, int bottom, int spacing)
    {
        bounds.set(left, top, right, bottom);
        this.spacing = spacing;
    }

    Rect getBounds()
    {
        return bounds;
    }

    /**
     * The room the group takes: its item's when it has one, else its children's.
     */
    public void getExtent(int[] extent)
    {
        LayoutItem it = getItem();
        if (it != null)
        {
            extent[0] = it.isVisible() ? it.getWidth() : 0;
            extent[1] = it.isVisible() ? it.getHeight() : 0;
            return;
        }
        int w = 0, h = 0;
        int[] e = new int[2];
        for (LayoutGroup child : children)
        {
            child.getExtent(e);
            w = Math.max(w, e[0]);
            h += e[1] + (h > 0 ? spacing : 0);
        }
        extent[0] = w;
        extent[1] = h;
    }

    public void collectRegions(RegionSet regions)
    {
        for (int i = children.size(); i-- > 0;)
            HandleTracker.addRegions(regions, getChild(i), false, true);
    }

    int getChildCount()
    {
        return children.size();
    }

    /**
     * The bounds of child index.
     */
    Rect getChild(int index)
    {
        return children.get(index).bounds;
    }

    public String getDescription()
    {
        return context.format(0x40000007, null);
    }

    public short getKind()
    {
        return 0x16;
    }
}
