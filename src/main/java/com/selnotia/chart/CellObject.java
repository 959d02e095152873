package com.selnotia.chart;

/**
 * A point of a series: its number format, its title (the label shown at the point) and its
 * line.
 */
public class CellObject
{
    private int format;
    private TextData title = new TextData();
    private final Polyline polyline = new Polyline();

    public int getFormat()
    {
        return format;
    }

    public void setFormat(int format)
    {
        this.format = format;
    }

    public TextData getTitle()
    {
        return title;
    }

    public void setTitle(TextData title)
    {
        this.title = title == null ? new TextData() : title;
    }

    public Polyline getPolyline()
    {
        return polyline;
    }

    public short getStyle()
    {
        return polyline.getStyle();
    }
}
