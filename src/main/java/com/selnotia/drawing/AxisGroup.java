package com.selnotia.drawing;

import java.util.ArrayList;

/**
 * The axes a chart's groups are drawn on, primary or secondary, with the chart groups that use
 * them. Columns run up the chart; bars run across it.
 */
public class AxisGroup
{
    private final ChartAxis categoryAxis = new ChartAxis(this, (short) 0);
    private final ChartAxis valueAxis = new ChartAxis(this, (short) 1);
    private ChartAxis seriesAxis;
    private final ArrayList<ChartGroup> chartGroups = new ArrayList<ChartGroup>();
    private boolean primary = true;
    private boolean column = true;

    public ChartGroup createChartGroup(short kind)
    {
        return new ChartGroup(this, kind);
    }

    public void addChartGroup(ChartGroup group)
    {
        group.setAxisGroup(this);
        chartGroups.add(group);
    }

    /**
     * Takes all chart groups away, to be made again (as when the chart type changes).
     */
    public void clearChartGroups()
    {
        chartGroups.clear();
    }

    public int getChartGroupCount()
    {
        return chartGroups.size();
    }

    public ChartGroup getChartGroup(int index)
    {
        return chartGroups.get(index);
    }

    public ChartAxis getCategoryAxis()
    {
        return categoryAxis;
    }

    public ChartAxis getValueAxis()
    {
        return valueAxis;
    }

    /**
     * The series axis of 3-D charts, made when first asked for.
     */
    public ChartAxis getSeriesAxis()
    {
        if (seriesAxis == null)
            seriesAxis = new ChartAxis(this, (short) 2);
        return seriesAxis;
    }

    public boolean hasSeriesAxis()
    {
        return seriesAxis != null;
    }

    public boolean isPrimary()
    {
        return primary;
    }

    public void setPrimary(boolean primary)
    {
        this.primary = primary;
    }

    /**
     * The group has axes of its own, as the primary group has (the writers give a secondary group
     * a hidden category axis and its value axis on the far side).
     */
    public boolean isColumn()
    {
        return column && primary;
    }

    public void setColumn(boolean column)
    {
        this.column = column;
    }
}
