package com.selnotia.picture;

import com.selnotia.draw.CellOffset;
import com.selnotia.draw.TransformBase;

/**
 * A drawn object as shown in a view: a node of the view's tree, linked to its next sibling,
 * with the renderer that paints it. The node is the paint context of its object.
 */
public class ShapeNode extends PaintContext
{
    private ShapeNode next;
    private ShapeContext context;
    private ChildContainer parent;
    private ShapeRenderer renderer;
    private boolean included;
    private boolean inline;
    private boolean moved;
    private boolean resized;
    private boolean valid;
    private int lastLeft, lastTop, lastWidth, lastHeight;

    public ShapeNode next()
    {
        return next;
    }

    public DrawObject getObject()
    {
        return shape;
    }

    public ShapeContext getContext()
    {
        return context;
    }

    public ChildContainer getParent()
    {
        return parent;
    }

    public ShapeRenderer getRenderer()
    {
        if (renderer == null)
            renderer = isContainer() ? new GroupHandler(context) : new StyledShapeRenderer(context);
        return renderer;
    }

    /**
     * Ties the node to its object in a view; included tells whether the object is in the view's
     * layout.
     */
    void attach(DrawObject object, boolean included, ShapeContext context, ChildContainer parent)
    {
        this.shape = object;
        this.included = included;
        this.context = context;
        this.parent = parent;
        this.view = context.getView();
        this.valid = false;
    }

    void setIncluded(boolean included)
    {
        this.included = included;
    }

    public boolean isIncluded()
    {
        return included;
    }

    public boolean isContainer()
    {
        return false;
    }

    /**
     * True for an object that flows with the text of its cell rather than standing alone.
     */
    public boolean isInline()
    {
        return inline;
    }

    public boolean isMoved()
    {
        return moved;
    }

    public boolean isResized()
    {
        return resized;
    }

    /**
     * Takes the object's place again and records whether it moved or changed size.
     */
    void update()
    {
        int left = getBounds().left, top = getBounds().top, w = getBounds().getWidth(), h = getBounds().getHeight();
        moved = left != lastLeft || top != lastTop;
        resized = w != lastWidth || h != lastHeight;
        lastLeft = left;
        lastTop = top;
        lastWidth = w;
        lastHeight = h;
    }

    public void invalidate()
    {
        valid = false;
    }

    public boolean isValid()
    {
        return valid;
    }

    public void validate()
    {
        valid = true;
    }

    /**
     * Places the node at offset through transform.
     */
    void layout(Painter painter, CellOffset offset, TransformBase transform)
    {
        setTransform(transform);
        int w = getBounds().getWidth(), h = getBounds().getHeight();
        setBounds(offset.row, offset.column, offset.row + w, offset.column + h);
        invalidate();
    }

    /**
     * Moves the node by the transform of the given kind: kind 0 translates by values[0] and
     * values[1], other kinds rotate the node about offset by values[0] radians.
     */
    void transform(Painter painter, short kind, double[] values, CellOffset offset)
    {
        TransformBase t = getTransform();
        if (t == null)
            return;
        if (kind == 0)
            t.translate((long) values[0], (long) values[1]);
        else
            t.setRotationAbout(values[0], offset.row, offset.column);
        invalidate();
    }

    void scale(Painter painter, double factor, TransformBase transform)
    {
        setTransform(transform);
        if (transform != null)
            transform.scale(factor, factor);
        invalidate();
    }

    public boolean hitTest(int x, int y)
    {
        return getBounds().contains(x, y);
    }

    /**
     * The node's object when it is the one asked for, else null.
     */
    public Object find(Object object)
    {
        return object == shape ? shape : null;
    }

    void destroy()
    {
        shape = null;
        renderer = null;
        parent = null;
    }

    public void dispose()
    {
        destroy();
    }

    /**
     * The node of object in the list from first, or null.
     */
    static ShapeNode findNode(ShapeNode first, DrawObject object)
    {
        for (ShapeNode n = first; n != null; n = n.next)
            if (n.shape == object)
                return n;
        return null;
    }

    /**
     * Takes this node out of the list from first; returns the list's new first node.
     */
    ShapeNode removeFrom(ShapeNode first)
    {
        if (first == this)
        {
            ShapeNode rest = next;
            next = null;
            return rest;
        }
        for (ShapeNode n = first; n != null; n = n.next)
            if (n.next == this)
            {
                n.next = next;
                break;
            }
        next = null;
        return first;
    }

    /**
     * Puts this node after prev in the list from first, or first when prev is null; returns the
     * list's new first node.
     */
    ShapeNode insertAfter(ShapeNode first, ShapeNode prev)
    {
        if (prev == null)
        {
            next = first;
            return this;
        }
        next = prev.next;
        prev.next = this;
        return first;
    }
}
