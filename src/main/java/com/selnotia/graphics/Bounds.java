package com.selnotia.graphics;

/**
 * An int rectangle given by its origin and size.
 */
public class Bounds
{
    public int x;
    public int y;
    public int width;
    public int height;

    public Bounds()
    {
    }

    public void set(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void setFrom(Bounds other)
    {
        set(other.x, other.y, other.width, other.height);
    }

    public boolean isSameAs(Bounds other)
    {
        return x == other.x && y == other.y && width == other.width && height == other.height;
    }

    public boolean contains(int px, int py)
    {
        return px >= x && py >= y && px < x + width && py < y + height;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public int getRight()
    {
        return x + width;
    }

    public int getBottom()
    {
        return y + height;
    }

    /**
     * Moves every side outward by dx and dy; negative values shrink the rectangle.
     */
    public void grow(int dx, int dy)
    {
        x -= dx;
        y -= dy;
        width += 2 * dx;
        height += 2 * dy;
    }
}
