package com.selnotia.draw;

/**
 * An int rectangle given by its origin (left, top) and size.
 */
public class Area
{
    public int left;
    public int top;
    public int width;
    public int height;

    public void setBounds(int left, int top, int width, int height)
    {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }
}
