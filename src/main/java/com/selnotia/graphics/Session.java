package com.selnotia.graphics;

/**
 * An int rectangle given by its edges; right and bottom lie just outside it.
 */
public class Session extends com.selnotia.draw.Rect
{
    public Session()
    {
    }

    public Session(int left, int top, int right, int bottom)
    {
        super(left, top, right, bottom);
    }

    public void clear()
    {
        set(0, 0, 0, 0);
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
