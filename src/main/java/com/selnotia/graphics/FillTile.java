package com.selnotia.graphics;

/**
 * One piece of a tiled fill: its offset in the area and its size.
 */
public class FillTile
{
    public int offsetX;
    public int offsetY;
    public int width;
    public int height;

    public FillTile(int offsetX, int offsetY, int width, int height)
    {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.width = width;
        this.height = height;
    }
}
