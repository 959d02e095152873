package com.selnotia.shape;

import com.selnotia.sheet.ShapeNode;

/**
 * A reference to a shape that knows when the shape changed: invalidate marks what it caches of
 * the shape stale, refresh brings it up to date again. getObject gives the list node of the shape.
 */
public class ShapeRef
{
    private final Shape target;
    private ShapeNode node;
    private boolean valid = true;
    private int refreshCount;

    public ShapeRef(Shape target)
    {
        this.target = target;
    }

    public Shape getShape()
    {
        return target;
    }

    public ShapeNode getObject()
    {
        if (node == null)
            node = target instanceof com.selnotia.sheet.WorkSheet ? new com.selnotia.sheet.ChartObject(target) : new ShapeNode(target);
        return node;
    }

    public boolean isValid()
    {
        return valid;
    }

    public void invalidate()
    {
        valid = false;
    }

    public void refresh()
    {
        valid = true;
        refreshCount++;
    }

    public int getRefreshCount()
    {
        return refreshCount;
    }
}
