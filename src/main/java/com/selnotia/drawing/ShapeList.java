package com.selnotia.drawing;

import com.selnotia.picture.DrawObject;

import java.util.ArrayList;

/**
 * The drawn objects of a sheet, in drawing order.
 */
public class ShapeList
{
    private final ArrayList<DrawObject> items = new ArrayList<DrawObject>();
    private final com.selnotia.picture.Drawing owner;

    public ShapeList()
    {
        this(null);
    }

    /** The list of the objects of a drawing: a shape removed from it leaves the drawing too. */
    public ShapeList(com.selnotia.picture.Drawing owner)
    {
        this.owner = owner;
    }

    /** Takes a shape off the list and, for the list of a drawing, off the drawing. */
    public void remove(com.selnotia.shape.Shape shape)
    {
        if (shape instanceof DrawObject)
        {
            remove((DrawObject) shape);
            if (owner != null)
                owner.getObjects().unregister((DrawObject) shape);
        }
    }

    public void add(DrawObject object)
    {
        items.add(object);
    }

    /**
     * Makes an object of kind at anchor on the list's drawing (a sheet's drawing) and adds it to
     * the drawing and to the list; null when the list belongs to no sheet drawing.
     */
    public com.selnotia.shape.Shape addShape(short kind, com.selnotia.sheet.ChartAnchor anchor)
    {
        if (!(owner instanceof com.selnotia.sheet.ObjectPainter))
            return null;
        com.selnotia.sheet.ObjectPainter painter = (com.selnotia.sheet.ObjectPainter) owner;
        com.selnotia.shape.Shape shape = painter.createObject(kind, anchor);
        if (shape instanceof DrawObject)
        {
            painter.addObject((DrawObject) shape);
            if (!items.contains(shape))
                items.add((DrawObject) shape);
        }
        return shape;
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
