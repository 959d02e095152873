package com.selnotia.graphics;

/**
 * What a shape is painted with on a canvas: the palette its colors are taken from and the zoom of
 * the view, 1 for actual size.
 */
public class RenderContext
{
    private final Palette palette;
    private final double zoom;

    public RenderContext(Palette palette, double zoom)
    {
        this.palette = palette;
        this.zoom = zoom;
    }

    public Palette getPalette()
    {
        return palette;
    }

    public double getZoom()
    {
        return zoom;
    }
}
