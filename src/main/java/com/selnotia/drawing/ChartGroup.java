package com.selnotia.drawing;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * A group of series drawn as one chart type on one pair of axes: its kind (the chart types of
 * ChartShape: 0 column, 1 line, 2 area, 3 step, 4 bar, 6 pie, 7 doughnut, 8 scatter, 9 bubble,
 * 10 of-pie, 11 radar, 13 surface), grouping,
 * gaps and overlap, pie settings, split of a pie of pie, and its lines and bars.
 */
public class ChartGroup
{
    /** The style of a radar chart: 0 standard, 1 marker, 2 filled. */
    public int radarStyle;
    /** Whether a surface chart is drawn as a wireframe. */
    public boolean wireframe;

    private short kind;
    private AxisGroup axisGroup;
    private final ArrayList<Series> series = new ArrayList<Series>();
    private boolean threeD;
    private boolean stacked;
    private boolean percentStacked;
    private boolean standard;
    private boolean stock;
    private boolean varyColors;
    private int gapWidth = 150;
    private int gapDepth = 150;
    private int overlap;
    private int firstSliceAngle;
    private int holeSize = 50;
    private int bubbleScale = 100;
    private boolean barOfPie;
    private boolean autoSplit = true;
    private short splitType;
    private double splitValue;
    private int splitPercent;
    private int splitCustom;
    private int secondPieSize = 75;
    private final TreeSet<Integer> secondPiePoints = new TreeSet<Integer>();
    private boolean upDownBars;
    private final UpDownBar upBars = new UpDownBar();
    private final UpDownBar downBars = new UpDownBar();
    private final ChartLine dropLines = new ChartLine();
    private final ChartLine hiLowLines = new ChartLine();
    private final ChartLine seriesLines = new ChartLine();

    public ChartGroup(AxisGroup axisGroup, short kind)
    {
        this.axisGroup = axisGroup;
        this.kind = kind;
    }

    public short getKind()
    {
        return kind;
    }

    public void setKind(short kind)
    {
        this.kind = kind;
        for (Series s : series)
            s.setChartType(kind);
    }

    public short getType()
    {
        return kind;
    }

    public AxisGroup getAxisGroup()
    {
        return axisGroup;
    }

    public void setAxisGroup(AxisGroup axisGroup)
    {
        this.axisGroup = axisGroup;
    }

    public void addSeries(Series s)
    {
        s.setChartType(kind);
        s.setChartGroup(this);
        series.add(s);
    }

    void clearSeries()
    {
        series.clear();
    }

    public int getSeriesCount()
    {
        return series.size();
    }

    public Series getSeries(int index)
    {
        return series.get(index);
    }

    public boolean is3D()
    {
        return threeD;
    }

    public void set3D(boolean threeD)
    {
        this.threeD = threeD;
    }

    public boolean isSurface3D()
    {
        return threeD && kind == 13;
    }

    public boolean isStacked()
    {
        return stacked;
    }

    public void setStacked(boolean stacked)
    {
        this.stacked = stacked;
    }

    public boolean isPercentStacked()
    {
        return percentStacked;
    }

    public void setPercentStacked(boolean percentStacked)
    {
        this.percentStacked = percentStacked;
    }

    public void setStandard(boolean standard)
    {
        this.standard = standard;
    }

    /**
     * Bars side by side: not stacked and not standard.
     */
    public boolean isClustered()
    {
        return !stacked && !percentStacked && !standard;
    }

    public boolean isStock()
    {
        return stock;
    }

    public void setStock()
    {
        this.stock = true;
    }

    public boolean isVaryColors()
    {
        return varyColors;
    }

    public void setVaryColors(boolean varyColors)
    {
        this.varyColors = varyColors;
    }

    public int getGapWidth()
    {
        return gapWidth;
    }

    public void setGapWidth(int gapWidth)
    {
        this.gapWidth = gapWidth;
    }

    public int getGapDepth()
    {
        return gapDepth;
    }

    public void setGapDepth(int gapDepth)
    {
        this.gapDepth = gapDepth;
    }

    public int getOverlap()
    {
        return overlap;
    }

    public void setOverlap(int overlap)
    {
        this.overlap = overlap;
    }

    public int getFirstSliceAngle()
    {
        return firstSliceAngle;
    }

    public void setFirstSliceAngle(int angle)
    {
        this.firstSliceAngle = angle;
    }

    public int getHoleSize()
    {
        return holeSize;
    }

    public void setHoleSize(int holeSize)
    {
        this.holeSize = holeSize;
    }

    public int getBubbleScale()
    {
        return bubbleScale;
    }

    public void setBubbleScale(int bubbleScale)
    {
        this.bubbleScale = bubbleScale;
    }

    public boolean isBarOfPie()
    {
        return barOfPie;
    }

    public void setBarOfPie(boolean barOfPie)
    {
        this.barOfPie = barOfPie;
    }

    public boolean isAutoSplit()
    {
        return autoSplit;
    }

    public void setAutoSplit(boolean autoSplit)
    {
        this.autoSplit = autoSplit;
    }

    public short getSplitType()
    {
        return splitType;
    }

    public void setSplitType(short splitType)
    {
        this.splitType = splitType;
        this.autoSplit = false;
    }

    public double getSplitValue()
    {
        return splitValue;
    }

    public void setSplitValue(double splitValue)
    {
        this.splitValue = splitValue;
    }

    public int getSplitPercent()
    {
        return splitPercent;
    }

    public void setSplitPercent(int splitPercent)
    {
        this.splitPercent = splitPercent;
    }

    /**
     * The number of points in the second pie, for a split by position.
     */
    public int getSplitPosition()
    {
        return splitCustom;
    }

    public void setSplitCustom(int splitCustom)
    {
        this.splitCustom = splitCustom;
    }

    public int getSecondPieSize()
    {
        return secondPieSize;
    }

    public void setSecondPieSize(int size)
    {
        this.secondPieSize = size;
    }

    public void setSecondPiePoint(int point)
    {
        secondPiePoints.add(point);
    }

    public boolean isInSecondPie(int point)
    {
        return secondPiePoints.contains(point);
    }

    public boolean hasUpDownBars()
    {
        return upDownBars;
    }

    public void setUpDownBars(boolean upDownBars)
    {
        this.upDownBars = upDownBars;
    }

    public UpDownBar getUpBars()
    {
        return upBars;
    }

    public UpDownBar getDownBars()
    {
        return downBars;
    }

    public ChartLine getDropLines()
    {
        return dropLines;
    }

    public ChartLine getHiLowLines()
    {
        return hiLowLines;
    }

    public ChartLine getSeriesLines()
    {
        return seriesLines;
    }

    /** Takes a series out of the group; it then belongs to none. */
    public void removeSeries(Series s)
    {
        series.remove(s);
    }
}
