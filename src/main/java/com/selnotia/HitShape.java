/*
 * Builds a hit-testing outline for a drawing object and answers whether a point falls inside it or
 * near its edge. The constructor picks a Rectangle, Ellipse2D or Line2D by shape type and builds a
 * ShapeKey from the type, the style and the size. setBounds2 later places that outline in real
 * coordinates, and containsPoint tests against it. Hashing and equality go through the key, so a
 * HitShape and a bare ShapeKey of the same type, size and style match each other.
 */
package com.selnotia;

import com.selnotia.draw.DirtyRect;
import com.selnotia.math.DoubleCodec;
import com.selnotia.picture.DrawObject;
import com.selnotia.picture.ShapeBase;
import com.selnotia.picture.ShapeProperties;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;

public class HitShape extends ShapeBase
{
    ShapeProperties style;
    Shape shape;
    ShapeKey key;


    public HitShape(DrawObject shapeobj, DirtyRect reg)
    {
        // Objects of kind 1 pass their own shape type; all others pass 0.
        super(shapeobj.objectKind == 1 ? shapeobj.shapeType : (short) 0);
        style = new ShapeProperties();//风格提供者
        // The style is loaded under 320, the same value ShapeKey uses to hash and compare styles.
        style.load(shapeobj, (short) 320);

        if (shapeobj.objectKind == 1)
        {
            key = new ShapeKey(shapeobj.shapeType, style, new DirtyRect(reg));
            switch (shapeobj.shapeType)
            {
                case 0: //矩形
                case 3: //三角形
                    // Types 0 and 3 both test against a plain rectangle; each outline starts at
                    // the origin with the region's size until setBounds2 positions it.
                    shape = new Rectangle(reg.getWidth(), reg.getHeight());
                    break;
                case 1://圆形
                    shape = new Ellipse2D.Double(0, 0, reg.getWidth(), reg.getHeight());
                    break;
                case 2: //线条
                    shape = new Line2D.Double(0, 0, reg.getWidth(), reg.getHeight());
                    break;
            }
        }
        else
        {
            // This key gets type -1, which setBounds2 treats as a rectangle.
            key = new ShapeKey(style, new DirtyRect(reg));
            shape = new Rectangle(reg.getWidth(), reg.getHeight());
        }
    }

    /**
     * Scratch buffer for PathIterator.currentSegment, sized for its largest segment of three
     * points.
     */
    private double[] coords = new double[6];


    @Override
    public boolean containsPoint(int px, int py, boolean precise)
    {
        // Precise mode tests the filled area; otherwise only nearness to the outline counts.
        if (precise)
        {
            return shape.contains(px, py);
        }
        else
        {
            // 只检测点是否落在轮廓线上
            PathIterator it = shape.getPathIterator(null, 1.0);
            // Curves are flattened into lines within 1.0 unit; each line from the previous point
            // to the current one is tested with isNearSegment, and coordinates are truncated to
            // ints first.
            int lastx = 0, lasty = 0;
            while (!it.isDone())
            {
                int type = it.currentSegment(coords);
                int x = (int) coords[0], y = (int) coords[1];
                if (type == PathIterator.SEG_LINETO || type == PathIterator.SEG_CLOSE)
                {
                    if (DoubleCodec.isNearSegment(lastx, lasty, x, y, px, py))
                    {
                        return true;
                    }
                }
                lastx = x;
                lasty = y;
                it.next();
            }
            return false;
        }
    }


    @Override
    public int hashCode()
    {
        return key.hashCode();
    }


    @Override
    public boolean equals(Object other)
    {
        if (other instanceof ShapeKey)
        {
            return key.equals((ShapeKey) other);
        }
        else if (other instanceof HitShape)
        {
            HitShape os = (HitShape) other;
            return key.equals(os.key);
        }
        else
        {
            return false;
        }
    }


    /**
     * Takes two corners, not a width and height: (10,20,50,60) gives a 40 by 40 rectangle or
     * ellipse, while a line runs from (10,20) to (50,60).
     */
    @Override
    public void setBounds2(int px1, int py1, int px2, int py2)
    {
        switch (key.type)
        {
            case -1: //非 kind 1 对象，按矩形处理
            case 0: //矩形
            case 3: //三角形
                ((Rectangle) shape).setBounds(px1, py1, px2 - px1, py2 - py1);
                break;
            case 1://圆形
                ((Ellipse2D.Double) shape).setFrame(px1, py1, px2 - px1, py2 - py1);
                break;
            case 2: //线条
                ((Line2D.Double) shape).setLine(px1, py1, px2, py2);
                break;
        }
    }

}
