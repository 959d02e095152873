package com.selnotia.drawing;

import com.selnotia.chart.BookListener;
import com.selnotia.chart.BookState;
import com.selnotia.graphics.Bounds;
import com.selnotia.sheet.CloneSource;
import com.selnotia.ui.StyleModel;

/**
 * The chart of a drawing container (a chart sheet or an embedded chart) as the view draws it:
 * the chart state (BookState) over the container's book (Book), the part of it that is
 * selected, whether it is locked and shown whole, and the wrappers of the views that follow its
 * changes.
 */
public class SheetStyles extends BookState implements StyleModel
{
    private final DrawingContainer container;
    private final Bounds selection = new Bounds();
    private boolean locked;
    private boolean visibleAll = true;

    public SheetStyles(DrawingContainer container)
    {
        super(new Book(container.getSheet(), container.getSettings()), container.getSheet(), container.getSettings());
        this.container = container;
    }

    public DrawingContainer getContainer()
    {
        return container;
    }

    /**
     * The chart as its container's book.
     */
    public Book getBook()
    {
        return (Book) getChart();
    }

    public Bounds getSelection()
    {
        return selection;
    }

    public boolean isLocked()
    {
        return locked || isProtected();
    }

    public void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    public boolean isVisibleAll()
    {
        return visibleAll;
    }

    public void setVisibleAll(boolean visibleAll)
    {
        this.visibleAll = visibleAll;
    }

    /**
     * Whether the chart is shown: a disabled chart is not painted.
     */
    public void setEnabled(boolean enabled)
    {
        setReady(enabled);
    }

    /**
     * Back to an empty chart with nothing selected.
     */
    public void reset()
    {
        setSeriesCount(0);
        setCategories(new String[0]);
        selection.set(0, 0, 0, 0);
        update(UPDATE_DATA);
    }

    /**
     * Takes over the chart of another container: its model, data and settings.
     */
    public void copy(SheetStyles other, CloneSource cloner)
    {
        getChart().copy(other.getChart(), cloner);
        copyData(other);
        // the formats of the chart's parts, the plot's first: it gives every series the data labels
        // of the first
        com.selnotia.chart.ChartProperties to = new com.selnotia.chart.ChartProperties(this);
        com.selnotia.chart.ChartProperties from = new com.selnotia.chart.ChartProperties(other);
        to.setChartFormat(from.getChartFormat());
        to.setTitleFormat(from.getTitleFormat());
        to.setLegendFormat(from.getLegendFormat());
        to.setPlotFormat(from.getPlotFormat());
        // the plot's series, in chart groups of the chart's type, each moved to its value axis and
        // chart type (a combination chart), with the formats of the series (fill, line, marker,
        // data labels) and of its points set on them
        for (int i = 0; i < getSeriesCount(); i++)
        {
            SeriesData s = other.getSeries(i);
            to.setSeriesYAxisIndex(i, s.getChartGroup() == null || s.getChartGroup().getAxisGroup().isPrimary() ? 0 : 1);
            to.setSeriesType(i, from.getSeriesType(i));
            to.setSeriesFormat(i, from.getSeriesFormat(i));
            to.setDataLabelFormat(i, from.getDataLabelFormat(i));
            for (int p = 0; p < s.getPointCount(); p++)
                if (s.getDataPoint(p).hasFormat())
                    to.setDataPointFormat(i, p, from.getDataPointFormat(i, p));
        }
        // the category and value axes of each axis group: titles, lines, gridlines and formats
        for (int g = 0; g < from.getYAxisCount(); g++)
            for (short type = 0; type < 2; type++)
            {
                ChartTitle title = getAxis(type, g).getTitle(), source = other.getAxis(type, g).getTitle();
                title.setText(source.getText());
                title.setVisible(source.isVisible());
                to.setAxisVisible(type, g, from.isAxisVisible(type, g));
                to.setMajorGridVisible(type, g, from.isMajorGridVisible(type, g));
                to.setMinorGridVisible(type, g, from.isMinorGridVisible(type, g));
                to.setAxisFormat(type, g, from.getAxisFormat(type, g));
                to.setAxisTitleFormat(type, g, from.getAxisTitleFormat(type, g));
                to.setMajorGridFormat(type, g, from.getMajorGridFormat(type, g));
                to.setMinorGridFormat(type, g, from.getMinorGridFormat(type, g));
            }
        locked = other.locked;
        visibleAll = other.visibleAll;
        selection.setFrom(other.selection);
    }

    public void addWrapper(DrawingWrapper wrapper)
    {
        addBookListener(wrapper);
    }

    public void removeWrapper(DrawingWrapper wrapper)
    {
        removeBookListener(wrapper);
    }
}
