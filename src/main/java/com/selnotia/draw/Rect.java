package com.selnotia.draw;

/**
 * An int rectangle given by its edges; right and bottom lie just outside it. As Dimensions its
 * width and height follow the edges.
 */
public class Rect extends Dimensions
{
    public int left;
    public int top;
    public int right;
    public int bottom;

    public Rect()
    {
    }

    public Rect(int left, int top, int right, int bottom)
    {
        set(left, top, right, bottom);
    }

    public void set(int left, int top, int right, int bottom)
    {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.width = right - left;
        this.height = bottom - top;
    }

    public int width()
    {
        return right - left;
    }

    public int height()
    {
        return bottom - top;
    }

    public void setBounds(int x, int y, int width, int height)
    {
        set(x, y, x + width, y + height);
    }

    public void copyFrom(Rect other)
    {
        set(other.left, other.top, other.right, other.bottom);
    }

    /**
     * Takes the size of other and keeps the origin (the edges too when other is a Rect).
     */
    @Override
    public void copyFrom(Dimensions other)
    {
        if (other instanceof Rect)
            copyFrom((Rect) other);
        else
            setBounds(left, top, other.width, other.height);
    }

    public int getWidth()
    {
        return right - left;
    }

    public int getHeight()
    {
        return bottom - top;
    }

    public int centerX()
    {
        return left + getWidth() / 2;
    }

    public int centerY()
    {
        return top + getHeight() / 2;
    }

    /**
     * Moves every edge outward by dx and dy; negative values shrink the rectangle.
     */
    public void grow(int dx, int dy)
    {
        left -= dx;
        top -= dy;
        right += dx;
        bottom += dy;
        width = right - left;
        height = bottom - top;
    }
}
