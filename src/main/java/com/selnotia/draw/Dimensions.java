package com.selnotia.draw;

/**
 * A width and height pair; -1 stands for a side that is not set.
 */
public class Dimensions
{
    public int width;
    public int height;

    public Dimensions()
    {
    }

    public Dimensions(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    public void copyFrom(Dimensions other)
    {
        this.width = other.width;
        this.height = other.height;
    }
}
