package com.selnotia.graphics;

/**
 * An int rectangle given by its edges; right and bottom lie just outside it.
 */
public class Session
{
    public int left;
    public int top;
    public int right;
    public int bottom;

    public Session()
    {
    }

    public Session(int left, int top, int right, int bottom)
    {
        set(left, top, right, bottom);
    }

    public void set(int left, int top, int right, int bottom)
    {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public void copyFrom(Session other)
    {
        set(other.left, other.top, other.right, other.bottom);
    }

    public void clear()
    {
        set(0, 0, 0, 0);
    }

    public int width()
    {
        return right - left;
    }

    public int height()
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

    public boolean intersects(int l, int t, int r, int b)
    {
        return l < right && r > left && t < bottom && b > top;
    }
}
