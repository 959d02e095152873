package com.selnotia.drawing;

import com.selnotia.shape.FillFormat;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * A series of a chart group: its index and order, its format, its points with formats of their
 * own, data labels, error bars, trend lines, markers and the shape of its bars.
 */
public class Series
{
    /** Whether bubbles are drawn in 3-D. */
    public boolean bubble3D;
    /** The markers of the series. */
    public MarkerStyle markers = new MarkerStyle();

    protected int index;
    protected int order;
    protected short chartType;
    protected int explosion;
    protected boolean smooth;
    protected boolean invertIfNegative;
    protected int shapeType;
    protected int shapeTaper;
    protected final FillFormat format = new FillFormat();
    protected final DataLabels dataLabel = new DataLabels();
    protected final TreeMap<Integer, DataPoint> points = new TreeMap<Integer, DataPoint>();
    protected final ErrorBars[] errorBars = { new ErrorBars(), new ErrorBars(), new ErrorBars(), new ErrorBars() };
    protected final ArrayList<Trendline> trendlines = new ArrayList<Trendline>();
    private ChartGroup chartGroup;

    public int getIndex()
    {
        return index;
    }

    public int getOrder()
    {
        return order;
    }

    public short getChartType()
    {
        return chartType;
    }

    void setChartType(short chartType)
    {
        this.chartType = chartType;
        dataLabel.setChartType(chartType);
    }

    /**
     * The chart group the series is drawn in.
     */
    public ChartGroup getChartGroup()
    {
        return chartGroup;
    }

    void setChartGroup(ChartGroup chartGroup)
    {
        this.chartGroup = chartGroup;
    }

    public int getExplosion()
    {
        return explosion;
    }

    public boolean hasNoExplosion()
    {
        return explosion == 0;
    }

    public boolean hasNoMarker()
    {
        return markers.isEmpty();
    }

    public boolean isSmoothedLine()
    {
        return smooth;
    }

    public boolean isInvertIfNegative()
    {
        return invertIfNegative;
    }

    /**
     * A bar shape that narrows (cone or cylinder).
     */
    public boolean hasRoundShape()
    {
        return shapeTaper != 0;
    }

    /**
     * A bar shape with a point (cone or pyramid).
     */
    public boolean hasPointedShape()
    {
        return shapeType != 0 && shapeTaper != 1;
    }

    public FillFormat getShapeProperties()
    {
        return format;
    }

    public DataLabel getDataLabel()
    {
        return dataLabel;
    }

    /**
     * The error bars: 1 and 2 are plus and minus in x, 3 and 4 in y.
     */
    public ErrorBars getErrorBar(int which)
    {
        return errorBars[(which - 1) & 3];
    }

    public int getPointCount()
    {
        return points.isEmpty() ? 0 : points.lastKey() + 1;
    }

    /**
     * The point at index, made when first asked for.
     */
    public DataPoint getPoint(int index)
    {
        DataPoint p = points.get(index);
        if (p == null)
            points.put(index, p = new DataPoint());
        return p;
    }

    /**
     * The point whose data label is at current.
     */
    public DataPoint getLabelPoint(int current)
    {
        return getPoint(current);
    }

    public int getTrendlineCount()
    {
        return trendlines.size();
    }

    public Trendline getTrendline(int index)
    {
        return trendlines.get(index);
    }
}
