package com.selnotia.draw;

/**
 * A line or box given by its two end points.
 */
public class Box
{
    public int x1;
    public int y1;
    public int x2;
    public int y2;
}
