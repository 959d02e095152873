package com.selnotia.drawing;

import com.selnotia.shape.FillFormat;

/**
 * A series as a reader sets it.
 */
public class SeriesData extends Series
{
    public int getSeriesIndex()
    {
        return index;
    }

    public void setIndex(int index)
    {
        this.index = index;
    }

    public void setOrder(int order)
    {
        this.order = order;
    }

    public void setExplosion(int explosion)
    {
        this.explosion = explosion;
    }

    public void setSmoothedLine(boolean smooth)
    {
        this.smooth = smooth;
    }

    public void setInvertIfNegative(boolean invert)
    {
        this.invertIfNegative = invert;
    }

    public void setShapeType(int shapeType)
    {
        this.shapeType = shapeType;
    }

    public void setShapeTaper(int shapeTaper)
    {
        this.shapeTaper = shapeTaper;
    }

    public FillFormat getFillFormat()
    {
        return format;
    }

    public DataLabels getDataLabels()
    {
        return dataLabel;
    }

    /**
     * The data label of the point at index.
     */
    public DataLabels getDataLabel(int index)
    {
        DataPoint p = getPoint(index);
        if (!(p.label instanceof DataLabels))
            p.label = new DataLabels();
        return (DataLabels) p.label;
    }

    public DataPoint getDataPoint(int index)
    {
        return getPoint(index);
    }

    public ErrorBars getErrorBars(int which)
    {
        return errorBars[(which - 1) & 3];
    }

    /**
     * Adds a trend line and returns it.
     */
    public Trendline getTrendline()
    {
        Trendline t = new Trendline();
        trendlines.add(t);
        return t;
    }
}
