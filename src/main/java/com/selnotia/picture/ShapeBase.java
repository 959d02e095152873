package com.selnotia.picture;

import com.selnotia.draw.DirtyRect;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * The outline of a drawn object in its own frame: a rectangle, an oval or a line across its
 * bounds, which start at 0, 0 and may be moved and sized with setBounds.
 */
public class ShapeBase
{
    private final short kind;
    private int x;
    private int y;
    private int width;
    private int height;

    public ShapeBase(short kind)
    {
        this.kind = kind;
    }

    public void setBounds(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Moves and sizes the outline to the corners x1, y1 and x2, y2.
     */
    public void setBounds2(int x1, int y1, int x2, int y2)
    {
        setBounds(x1, y1, x2 - x1, y2 - y1);
    }

    /**
     * True when px, py falls within the outline at its own bounds; with precise false, only a
     * point on the outline itself counts as in it, within a pixel.
     */
    public boolean containsPoint(int px, int py, boolean precise)
    {
        Shape s = toShape(new DirtyRect(0, 0, width, height));
        if (precise)
            return s.contains(px, py);
        java.awt.BasicStroke edge = new java.awt.BasicStroke(2f);
        return edge.createStrokedShape(s).contains(px, py);
    }

    /**
     * The outline placed in bounds: the path's own bounds are offsets within them.
     */
    public Shape toShape(DirtyRect bounds)
    {
        double left = bounds.left + x, top = bounds.top + y;
        double w = width != 0 ? width : bounds.getWidth(), h = height != 0 ? height : bounds.getHeight();
        switch (kind)
        {
        case 1:
            return new Ellipse2D.Double(left, top, w, h);
        case 2:
            return new Line2D.Double(left, top, left + w, top + h);
        default:
            return new Rectangle2D.Double(left, top, w, h);
        }
    }
}
