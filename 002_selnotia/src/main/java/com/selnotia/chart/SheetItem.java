package com.selnotia.chart;

/**
 * A series of a chart's data as the facade reaches it by index: its name, its chart style, the
 * number of its points, its size and its line.
 */
public class SheetItem
{
    private TextData name = new TextData();
    private short style;
    private int count;
    private int width;
    private int height;
    private final Polyline polyline = new Polyline();

    public TextData getName()
    {
        return name;
    }

    public void setName(TextData name)
    {
        this.name = name == null ? new TextData() : name;
    }

    public short getStyle()
    {
        return style;
    }

    /**
     * The styles of a series are those of the chart types (see ChartShape: 0 column to 13
     * surface).
     */
    public boolean isValidStyle(short style)
    {
        return style >= 0 && style <= 13 && style != 10 && style != 12;
    }

    public void setStyle(short style)
    {
        this.style = style;
        polyline.setStyle(style);
    }

    public int getCount()
    {
        return count;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public int getWidth()
    {
        return width;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    public int getHeight()
    {
        return height;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    public Polyline getPolyline()
    {
        return polyline;
    }
}
