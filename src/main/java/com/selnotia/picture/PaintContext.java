package com.selnotia.picture;

import com.selnotia.draw.DirtyRect;
import com.selnotia.draw.TransformBase;
import com.selnotia.graphics.FillTile;

import java.awt.Point;

/**
 * What a renderer paints one drawn object with: the object, its outline and bounds, the
 * transform into the view, its selection handles and the view it is shown in.
 */
public class PaintContext
{
    /** Where the object's text is laid out. */
    public final DirtyRect textBounds = new DirtyRect();
    /** The tiles a selected object with text is shaded with, or null. */
    public FillTile[] tiles;

    protected DrawObject shape;
    protected ObjectView view;
    private final DirtyRect bounds = new DirtyRect();
    private ShapeBase path;
    private TransformBase transform;
    private boolean selected;
    private boolean handleHidden;
    private boolean transformed;
    private final Point[] handles = new Point[9];
    private final Point rotateHandle = new Point();

    public PaintContext()
    {
        for (int i = 0; i < handles.length; i++)
            handles[i] = new Point();
    }

    public DrawObject getShape()
    {
        return shape;
    }

    public ObjectView getView()
    {
        return view;
    }

    public DirtyRect getBounds()
    {
        return bounds;
    }

    /**
     * Puts the object's bounds into rect and returns it.
     */
    public DirtyRect computeBounds(DirtyRect rect)
    {
        rect.setFrom(bounds);
        return rect;
    }

    public ShapeBase getPath()
    {
        if (path == null)
            path = new ShapeBase(shape == null ? 0 : shape.kind);
        return path;
    }

    public TransformBase getTransform()
    {
        return transform;
    }

    public void setTransform(TransformBase transform)
    {
        this.transform = transform;
    }

    /**
     * True when the painter already draws through this context's transform.
     */
    public boolean isTransformed()
    {
        return transformed;
    }

    public void setTransformed(boolean transformed)
    {
        this.transformed = transformed;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    public boolean isHandleHidden()
    {
        return handleHidden;
    }

    public void setHandleHidden(boolean handleHidden)
    {
        this.handleHidden = handleHidden;
    }

    /**
     * The nine handle positions: 1 to 8 clockwise from the top middle.
     */
    public Point[] getHandles()
    {
        return handles;
    }

    public Point getRotateHandle()
    {
        return rotateHandle;
    }

    public void setBounds(int left, int top, int right, int bottom)
    {
        bounds.set(left, top, right, bottom);
        path = null;
    }
}
