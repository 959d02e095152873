package com.selnotia.sheet;

import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable;

/**
 * An anchor given as a rectangle in the sheet's cell coordinates: x1, y1 the column and row of the
 * top left corner and x2, y2 those of the bottom right, each a cell index with the fraction of
 * the cell as its decimals (2.5 is half way across column 2). The object moves and sizes with
 * the cells under it.
 */
public class RectAnchor extends com.selnotia.drawing.Anchor
{
    private double x1;
    private double y1;
    private double x2;
    private double y2;

    public void setRect(double x1, double y1, double x2, double y2)
    {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    public double getX1()
    {
        return x1;
    }

    public double getY1()
    {
        return y1;
    }

    public double getX2()
    {
        return x2;
    }

    public double getY2()
    {
        return y2;
    }

    @Override
    public boolean getCorners(double[] corners)
    {
        corners[0] = x1;
        corners[1] = y1;
        corners[2] = x2;
        corners[3] = y2;
        return true;
    }

    @Override
    public boolean setCorners(double x1, double y1, double x2, double y2)
    {
        setRect(x1, y1, x2, y2);
        return true;
    }

    public boolean isResizable()
    {
        return true;
    }

    @Override
    public Copyable newInstance(CopyInfo copyInfo)
    {
        return new RectAnchor();
    }

    @Override
    public void copy(Constraint source, CopyInfo copyInfo)
    {
        RectAnchor other = (RectAnchor) source;
        setRect(other.x1, other.y1, other.x2, other.y2);
    }
}
