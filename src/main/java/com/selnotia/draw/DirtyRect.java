package com.selnotia.draw;

import com.selnotia.util.AbstractArray;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;

/**
 * An int rectangle given by its edges. right and bottom lie just outside it, so the width is
 * right - left.
 */
public class DirtyRect extends AbstractArray
{
    public int left;
    public int top;
    public int right;
    public int bottom;

    public DirtyRect()
    {
    }

    public DirtyRect(int left, int top, int right, int bottom)
    {
        set(left, top, right, bottom);
    }

    public DirtyRect(DirtyRect other)
    {
        setFrom(other);
    }

    @Override
    public Copyable2 newInstance(CopyInfo copyInfo)
    {
        return new DirtyRect();
    }

    @Override
    public void copy(Constraint source, CopyInfo copyInfo)
    {
        setFrom((DirtyRect) source);
    }

    public void set(int left, int top, int right, int bottom)
    {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public void setEdges(int left, int top, int right, int bottom)
    {
        set(left, top, right, bottom);
    }

    public void setFrom(DirtyRect other)
    {
        set(other.left, other.top, other.right, other.bottom);
    }

    public int getWidth()
    {
        return right - left;
    }

    public int getHeight()
    {
        return bottom - top;
    }

    public boolean isEmpty()
    {
        return right <= left || bottom <= top;
    }

    public boolean contains(int x, int y)
    {
        return x >= left && x < right && y >= top && y < bottom;
    }

    /**
     * True when the rectangle from (l, t) to (r, b) lies wholly inside this one.
     */
    public boolean contains(int l, int t, int r, int b)
    {
        return l >= left && t >= top && r <= right && b <= bottom;
    }

    public boolean intersects(int l, int t, int r, int b)
    {
        return l < right && r > left && t < bottom && b > top;
    }

    /**
     * Moves every edge outward by dx and dy; negative values shrink the rectangle.
     */
    public void inflate(int dx, int dy)
    {
        left -= dx;
        top -= dy;
        right += dx;
        bottom += dy;
    }
}
