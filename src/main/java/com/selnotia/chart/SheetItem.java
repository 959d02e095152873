package com.selnotia.chart;

/**
 * A series of a chart's data as the facade reaches it by index: its name, its chart style, the
 * number of its points, its size and its line, and the formulas its name, values, categories (or
 * X values) and bubble sizes are read from.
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

    private final String[] formulas = new String[4];
    private String[] xValues;

    /** The X values of the series (a scatter's, a bubble chart's) as its categories formula gives them; null for none of its own. */
    public String[] getXValues()
    {
        return xValues;
    }

    public void setXValues(String[] xValues)
    {
        this.xValues = xValues;
    }

    private String[] sizes;

    /** The sizes of a bubble series' bubbles as its sizes formula gives them; null for none. */
    public String[] getSizes()
    {
        return sizes;
    }

    public void setSizes(String[] sizes)
    {
        this.sizes = sizes;
    }

    /** The formula of a part of the series (0 name, 1 values, 2 categories, 3 sizes); null for none. */
    public String getFormula(int part)
    {
        return formulas[part];
    }

    public void setFormula(int part, String formula)
    {
        formulas[part] = formula;
    }
}
