package com.selnotia.draw;

/**
 * A rectangle of pixels given by its edges, such as the area a split bar may be dragged in.
 */
public class CellRect
{
    public int left;
    public int top;
    public int right;
    public int bottom;

    public CellRect()
    {
    }

    public CellRect(int left, int top, int right, int bottom)
    {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public int getRight()
    {
        return right;
    }

    public int getBottom()
    {
        return bottom;
    }
}
