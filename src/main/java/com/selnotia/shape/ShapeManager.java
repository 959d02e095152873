package com.selnotia.shape;

import com.selnotia.util.FormatException;
import com.selnotia.graphics.ShapeListener;
import com.selnotia.sheet.EditTarget;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * Runs the edits of the shapes of one sheet: a change is announced with beforeChange, bracketed
 * by beginEdit and endEdit, and the listeners of the shape's geometry hear of it at endEdit.
 */
public class ShapeManager
{
    private final ShapeSheet sheet;
    private final IdentityHashMap<Geometry, ArrayList<ShapeListener>> listeners = new IdentityHashMap<Geometry, ArrayList<ShapeListener>>();
    private final IdentityHashMap<Shape, Integer> editing = new IdentityHashMap<Shape, Integer>();

    public ShapeManager(ShapeSheet sheet)
    {
        this.sheet = sheet;
    }

    public ShapeSheet getSheet()
    {
        return sheet;
    }

    /**
     * Marks the shape changed before a change is made to it.
     */
    public void beforeChange(Shape shape)
    {
        shape.markChanged();
        sheet.touch();
    }

    public void beginEdit(Shape shape)
    {
        Integer depth = editing.get(shape);
        editing.put(shape, depth == null ? 1 : depth + 1);
    }

    /**
     * Ends one edit of the shape; when the outermost edit ends, the listeners of its geometry are
     * told.
     */
    public void endEdit(Shape shape)
    {
        Integer depth = editing.get(shape);
        if (depth == null)
            return;
        if (depth > 1)
        {
            editing.put(shape, depth - 1);
            return;
        }
        editing.remove(shape);
        Geometry geometry = shape.peekGeometry();
        ArrayList<ShapeListener> list = geometry == null ? null : listeners.get(geometry);
        if (list != null)
            for (ShapeListener l : new ArrayList<ShapeListener>(list))
                l.shapeChanged(shape);
    }

    public boolean isEditing(Shape shape)
    {
        return editing.containsKey(shape);
    }

    public Value readValue(Geometry geometry)
    {
        return new Value(geometry == null ? null : (Geometry) geometry.clone(null));
    }

    /**
     * The geometry that value stands for, as a new object for the shape to keep.
     */
    public Geometry writeValue(Geometry geometry, Value value)
    {
        Geometry g = value.getGeometry();
        return g == null ? null : (Geometry) g.clone(null);
    }

    public void addListener(Geometry geometry, ShapeListener listener)
    {
        ArrayList<ShapeListener> list = listeners.get(geometry);
        if (list == null)
            listeners.put(geometry, list = new ArrayList<ShapeListener>());
        list.add(listener);
    }

    public void removeListener(Geometry geometry, ShapeListener listener)
    {
        ArrayList<ShapeListener> list = listeners.get(geometry);
        if (list != null)
        {
            list.remove(listener);
            if (list.isEmpty())
                listeners.remove(geometry);
        }
    }

    /**
     * Throws when the action may not be done on the shape: a protected shape cannot be changed.
     */
    public void checkAccess(Shape shape, short action) throws FormatException
    {
        if (shape.isProtected())
            throw new FormatException();
    }

    public EditTarget createHyperlink()
    {
        return new EditTarget();
    }
}
