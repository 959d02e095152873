package com.selnotia.drawing;

import com.selnotia.shape.FillFormat;

import java.util.ArrayList;

/**
 * The plot area of a chart: its two axis groups, the chart groups drawn on them, its layout and
 * format, its data table and the series made for it.
 */
public class PlotArea
{
    /**
     * The chart groups of a plot area, in drawing order.
     */
    public static class ChartGroups
    {
        private final ArrayList<ChartGroup> items = new ArrayList<ChartGroup>();

        public int count()
        {
            return items.size();
        }

        public ChartGroup get(int index)
        {
            return items.get(index);
        }
    }

    /** The layout of the plot area as read. */
    public final TextShape base = new TextShape();
    /** The frame of the plot area as written. */
    public final TextShape frame = base;
    public final DataTable dataTable = new DataTable();
    public final ValueScale scaling = new ValueScale();
    private final ChartPrintSettings printSettings = new ChartPrintSettings();
    private final WallBox wall = new WallBox(this);
    private final WallBox floor = new WallBox(this);

    private final AxisGroup[] axisGroups = { new AxisGroup(), null };
    private final FillFormat background = new FillFormat();
    private final ArrayList<SeriesData> series = new ArrayList<SeriesData>();
    private boolean threeD;

    /**
     * The axis group at index (0 primary, 1 secondary); the secondary one is made when asked
     * for.
     */
    public AxisGroup group(int index)
    {
        if (axisGroups[index] == null)
        {
            axisGroups[index] = new AxisGroup();
            axisGroups[index].setPrimary(index == 0);
        }
        return axisGroups[index];
    }

    public AxisGroup getAxisGroup(int index)
    {
        return group(index);
    }

    public void setAxisGroup(AxisGroup group, int index)
    {
        group.setPrimary(index == 0);
        axisGroups[index] = group;
    }

    /** Drops the secondary axis group; its series go to the primary group's first chart group. */
    public void removeSecondaryGroup()
    {
        AxisGroup secondary = axisGroups[1];
        if (secondary == null)
            return;
        axisGroups[1] = null;
        AxisGroup primary = group(0);
        if (primary.getChartGroupCount() == 0)
            primary.addChartGroup(primary.createChartGroup(getSeriesCount() > 0 ? series.get(0).getChartType() : 0));
        for (int i = 0; i < secondary.getChartGroupCount(); i++)
        {
            ChartGroup g = secondary.getChartGroup(i);
            while (g.getSeriesCount() > 0)
            {
                Series s = g.getSeries(0);
                g.removeSeries(s);
                primary.getChartGroup(0).addSeries(s);
            }
        }
        finish();
    }

    public int getAxisGroupCount()
    {
        return axisGroups[1] == null ? 1 : 2;
    }

    /**
     * The chart groups of both axis groups; with secondaryFirst the secondary axis group's come
     * first.
     */
    public ChartGroups getChartGroups(boolean secondaryFirst)
    {
        ChartGroups groups = new ChartGroups();
        int first = secondaryFirst ? 1 : 0;
        for (int k = 0; k < 2; k++)
        {
            AxisGroup g = axisGroups[(first + k) % 2];
            if (g == null)
                continue;
            for (int i = 0; i < g.getChartGroupCount(); i++)
                groups.items.add(g.getChartGroup(i));
        }
        return groups;
    }

    public SeriesData newSeries()
    {
        SeriesData s = new SeriesData();
        s.setIndex(series.size());
        s.setOrder(series.size());
        series.add(s);
        return s;
    }

    public int getSeriesCount()
    {
        return series.size();
    }

    /** Takes series index out of the plot and its chart group; the later series move up. */
    public void removeSeries(int index)
    {
        SeriesData s = series.remove(index);
        if (s.getChartGroup() != null)
            s.getChartGroup().removeSeries(s);
        for (int i = index; i < series.size(); i++)
        {
            series.get(i).setIndex(i);
            series.get(i).setOrder(i);
        }
    }

    public SeriesData getSeries(int index)
    {
        return series.get(index);
    }

    /**
     * Puts every series into chart groups of kind (ChartShape's chart types) on the primary
     * axes; a combination (5) draws the first series as columns and the others as lines. Bars
     * (4) run across the chart, all other kinds up (ChartAxis.isVertical).
     */
    public void applyKind(short kind)
    {
        AxisGroup primary = group(0);
        axisGroups[1] = null; // every series is drawn on the primary axes now
        primary.clearChartGroups();
        ChartGroup first = primary.createChartGroup(kind == 5 ? 0 : kind);
        primary.addChartGroup(first);
        ChartGroup rest = first;
        if (kind == 5)
        {
            rest = primary.createChartGroup((short) 1);
            primary.addChartGroup(rest);
        }
        for (int i = 0; i < series.size(); i++)
            (i == 0 ? first : rest).addSeries(series.get(i));
        finish();
    }

    /**
     * Ends the reading of the plot area: the chart is 3-D when a chart group is.
     */
    public void finish()
    {
        ChartGroups groups = getChartGroups(false);
        threeD = false;
        for (int i = 0; i < groups.count(); i++)
            threeD |= groups.get(i).is3D();
    }

    public boolean is3D()
    {
        return threeD;
    }

    /**
     * The back and side walls of a 3-D chart; they share one format.
     */
    public WallBox getWall()
    {
        return wall;
    }

    public WallBox getBackWall()
    {
        return wall;
    }

    public WallBox getFloor()
    {
        return floor;
    }

    public ChartPrintSettings getPrintSettings()
    {
        return printSettings;
    }

    public FillFormat getBackground()
    {
        return background;
    }
}
