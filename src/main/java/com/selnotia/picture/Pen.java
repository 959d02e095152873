package com.selnotia.picture;

import com.selnotia.shape.Shape;

/**
 * The fill a drawn object is painted with, as its properties give it: the fill color (property
 * 385, white when not set) and whether it is filled at all (property 443 holds "no fill"; lines are not filled).
 */
public class Pen
{
    private int color;
    private boolean visible;

    public void load(ShapeContext context, DrawObject object)
    {
        // a fill color not set is the drawing's default, white (as the writers take it)
        color = object.getProperties().containsKey(Shape.FILL_COLOR)
            ? ColorRefs.resolveRefValue(context.getPalette(), object.getIntProperty(Shape.FILL_COLOR), 0xFFFFFF) : 0xFFFFFF;
        visible = object.kind != 2 && !object.hasProperty(Shape.NO_FILL);
    }

    public int getColor()
    {
        return color;
    }

    public boolean isVisible()
    {
        return visible;
    }
}
