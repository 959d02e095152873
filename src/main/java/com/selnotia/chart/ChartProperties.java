package com.selnotia.chart;

import com.selnotia.drawing.AxisGroup;
import com.selnotia.drawing.Chart;
import com.selnotia.drawing.ChartAxis;
import com.selnotia.drawing.ChartGroup;
import com.selnotia.drawing.ChartLine;
import com.selnotia.drawing.DataLabels;
import com.selnotia.drawing.DataPoint;
import com.selnotia.drawing.DateScale;
import com.selnotia.drawing.PlotArea;
import com.selnotia.drawing.Series;
import com.selnotia.drawing.SeriesData;
import com.selnotia.drawing.Trendline;
import com.selnotia.drawing.ValueScale;
import com.selnotia.drawing.View3D;
import com.selnotia.util.ArrayUtil;
import com.selnotia.util.XlsException;

/**
 * The settings of a chart as the chart API reads and sets them (ChartShape): its groups (3D,
 * stacking, gaps, pie angles and explosions, the chart type of each series and the value axis it
 * is plotted on), its axes (visibility, scale, crossing, units, ticks, gridlines), its legend, data
 * labels, trend lines, and the formats of its parts. Axis types are 0 category (X), 1 value (Y)
 * and 2 series (Z); an axis index is its axis group (0 primary, 1 secondary). Each change is
 * written into the chart model and the chart is drawn again.
 */
public class ChartProperties
{
    private final BookState book;

    public ChartProperties(BookState book)
    {
        this.book = book;
    }

    private Chart chart()
    {
        return book.getChart();
    }

    private PlotArea plot()
    {
        return chart().getPlotArea();
    }

    private void changed()
    {
        book.update(BookState.UPDATE_DRAWING);
    }

    /** The first chart group of the primary axis group, made from the chart type if none is. */
    private ChartGroup group()
    {
        PlotArea plot = plot();
        if (plot.getAxisGroup(0).getChartGroupCount() == 0)
            plot.applyKind(chart().getChartKind());
        return plot.getAxisGroup(0).getChartGroup(0);
    }

    /** The chart groups of both axis groups. */
    private PlotArea.ChartGroups groups()
    {
        group();
        return plot().getChartGroups(false);
    }

    private ChartAxis axis(short type, int index) throws XlsException
    {
        return book.getAxis(type, index);
    }

    private SeriesData series(int index) throws XlsException
    {
        if (index < 0 || index >= book.getSeriesCount())
            ArrayUtil.throwBadArgument();
        return book.getSeries(index);
    }

    private Trendline trendline(int series, int index) throws XlsException
    {
        SeriesData s = series(series);
        if (index < 0 || index >= s.getTrendlineCount())
            ArrayUtil.throwBadArgument();
        return s.getTrendline(index);
    }

    // ---- the chart and its groups

    public boolean is3D()
    {
        return group().is3D();
    }

    public void set3D(boolean threeD)
    {
        PlotArea.ChartGroups g = groups();
        for (int i = 0; i < g.count(); i++)
            g.get(i).set3D(threeD);
        plot().finish();
        changed();
    }

    public boolean isStacked()
    {
        return group().isStacked();
    }

    public void setStacked(boolean stacked)
    {
        group().setStacked(stacked);
        if (!stacked)
            group().setPercentStacked(false);
        changed();
    }

    /** Stacked to 100 percent. */
    public boolean isPercent()
    {
        return group().isPercentStacked();
    }

    public void setPercent(boolean percent)
    {
        group().setPercentStacked(percent);
        if (percent)
            group().setStacked(true);
        changed();
    }

    public boolean isVaryColors()
    {
        return group().isVaryColors();
    }

    public void setVaryColors(boolean varyColors)
    {
        group().setVaryColors(varyColors);
        changed();
    }

    /** Only the data of shown rows and columns is plotted. */
    public boolean isVisibleDataOnly()
    {
        return book.getBookSettings().isPlotVisibleOnly();
    }

    public void setVisibleDataOnly(boolean visibleOnly)
    {
        book.getBookSettings().setPlotVisibleOnly(visibleOnly);
        book.update(BookState.UPDATE_DATA);
    }

    /** How far the bars of a category overlap (negative leaves gaps between them), in percent. */
    public int getBarGapRatio()
    {
        return group().getOverlap();
    }

    public void setBarGapRatio(int overlap)
    {
        if (overlap < -100 || overlap > 100)
            ArrayUtil.throwBadArgument();
        group().setOverlap(overlap);
        changed();
    }

    /** The gap between categories, in percent of a bar's width. */
    public int getGapWidthRatio()
    {
        return group().getGapWidth();
    }

    public void setGapWidthRatio(int gapWidth)
    {
        if (gapWidth < 0 || gapWidth > 500)
            ArrayUtil.throwBadArgument();
        group().setGapWidth(gapWidth);
        changed();
    }

    /** How far the slices of a pie stand out from its centre, in percent of its radius. */
    public int getExplosion()
    {
        return book.getSeriesCount() == 0 ? 0 : series(0).getExplosion();
    }

    public void setExplosion(int explosion)
    {
        if (explosion < 0 || explosion > 400)
            ArrayUtil.throwBadArgument();
        for (int i = 0; i < book.getSeriesCount(); i++)
            series(i).setExplosion(explosion);
        changed();
    }

    public int getPointExplosion(int series, int point)
    {
        DataPoint p = series(series).getDataPoint(point);
        return p.getExplosion();
    }

    public void setPointExplosion(int series, int point, int explosion)
    {
        if (explosion < 0 || explosion > 400)
            ArrayUtil.throwBadArgument();
        DataPoint p = series(series).getDataPoint(point);
        p.setExplosion(explosion);
        p.enableFormat(); // the writers write the points with a format of their own
        changed();
    }

    /** The angle of the first slice of a pie, in degrees clockwise from the top. */
    public int getStartAngle()
    {
        return group().getFirstSliceAngle();
    }

    public void setStartAngle(int angle)
    {
        if (angle < 0 || angle > 360)
            ArrayUtil.throwBadArgument();
        group().setFirstSliceAngle(angle);
        changed();
    }

    public int getSeriesCount()
    {
        return book.getSeriesCount();
    }

    /** The number of values of a series. */
    public int getDataPointCount(int series)
    {
        series(series);
        return book.getSheetItem(series).getCount();
    }

    /** The chart type of the series (ChartShape's codes), their group's. */
    public short getSeriesType()
    {
        return group().getKind();
    }

    /** All series take the chart type. */
    public void setSeriesType(short type)
    {
        book.setChartType(type, true, true);
    }

    public short getSeriesType(int series)
    {
        Series s = series(series);
        return s.getChartGroup() != null ? s.getChartGroup().getKind() : book.getChartType();
    }

    /**
     * The series is drawn in the chart type given (a combination chart): it moves to the group of
     * that type on its axis group, made when there is none.
     */
    public void setSeriesType(int series, short type)
    {
        if (type < 0 || type > 13)
            ArrayUtil.throwBadArgument();
        SeriesData s = series(series);
        AxisGroup axes = s.getChartGroup() != null ? s.getChartGroup().getAxisGroup() : plot().getAxisGroup(0);
        moveSeries(s, axes, type);
    }

    /** Puts s into the group of kind on axes (made when there is none), out of its old group. */
    private void moveSeries(SeriesData s, AxisGroup axes, short kind)
    {
        ChartGroup target = null;
        for (int i = 0; i < axes.getChartGroupCount() && target == null; i++)
            if (axes.getChartGroup(i).getKind() == kind)
                target = axes.getChartGroup(i);
        if (target == null)
        {
            target = axes.createChartGroup(kind);
            axes.addChartGroup(target);
        }
        ChartGroup old = s.getChartGroup();
        if (old == target)
            return;
        if (old != null)
            old.removeSeries(s);
        target.addSeries(s);
        plot().finish();
        changed();
    }

    /** The number of value axes: 2 when series are plotted on a secondary axis. */
    public int getYAxisCount()
    {
        return plot().getAxisGroupCount();
    }

    public void setYAxisCount(int count)
    {
        if (count < 1 || count > 2)
            ArrayUtil.throwBadArgument();
        if (count == 2)
            plot().getAxisGroup(1);
        else
            plot().removeSecondaryGroup();
        changed();
    }

    /** The series is plotted on value axis yAxis (0 primary, 1 secondary). */
    public void setSeriesYAxisIndex(int series, int yAxis)
    {
        if (yAxis < 0 || yAxis > 1)
            ArrayUtil.throwBadArgument();
        SeriesData s = series(series);
        moveSeries(s, plot().getAxisGroup(yAxis), getSeriesType(series));
    }

    // ---- the legend

    public boolean isLegendVisible()
    {
        return chart().getLegend().isVisible();
    }

    public void setLegendVisible(boolean visible)
    {
        chart().getLegend().setVisible(visible);
        changed();
    }

    /** Where the legend stands (ChartShape's LegendPlacement codes). */
    public short getLegendPosition()
    {
        return chart().getLegend().getPosition();
    }

    public void setLegendPosition(short position)
    {
        if (position < 0 || position > 9)
            ArrayUtil.throwBadArgument();
        chart().getLegend().setPosition(position);
        changed();
    }

    // ---- the axes

    /** Whether the chart's axes are shown: the primary category and value axes. */
    public boolean isAxisVisible()
    {
        return axis((short) 0, 0).isVisible() || axis((short) 1, 0).isVisible();
    }

    public void setAxisVisible(boolean visible)
    {
        axis((short) 0, 0).setVisible(visible);
        axis((short) 1, 0).setVisible(visible);
        changed();
    }

    public boolean isAxisVisible(short type, int index)
    {
        return axis(type, index).isVisible();
    }

    public void setAxisVisible(short type, int index, boolean visible)
    {
        axis(type, index).setVisible(visible);
        changed();
    }

    /** The scale type of the primary category axis: 0 category, 1 value, 2 time, 3 series. */
    public short getAxisScaleType()
    {
        return getAxisScaleType((short) 0, 0);
    }

    public void setAxisScaleType(short scaleType)
    {
        setAxisScaleType((short) 0, 0, scaleType);
    }

    public short getAxisScaleType(short type, int index)
    {
        return axis(type, index).getAxisType();
    }

    public void setAxisScaleType(short type, int index, short scaleType)
    {
        if (scaleType < 0 || scaleType > 3)
            ArrayUtil.throwBadArgument();
        axis(type, index).setAxisKind(scaleType);
        changed();
    }

    /**
     * The length of the axis in percent of the chart's width: the value axis's is the height of a
     * 3D chart, the series axis's its depth; the category axis spans the width.
     */
    public int getAxisLengthRatio()
    {
        return getAxisLengthRatio((short) 1, 0);
    }

    public void setAxisLengthRatio(int ratio)
    {
        setAxisLengthRatio((short) 1, 0, ratio);
    }

    public int getAxisLengthRatio(short type, int index)
    {
        axis(type, index);
        View3D view = chart().getView3D();
        return type == 1 ? view.getHeightPercent() : type == 2 ? view.getDepthPercent() : 100;
    }

    public void setAxisLengthRatio(short type, int index, int ratio)
    {
        axis(type, index);
        if (type == 0 || ratio < 5 || ratio > 2000)
            ArrayUtil.throwBadArgument();
        if (type == 1)
            chart().getView3D().setHeightPercent(ratio);
        else
            chart().getView3D().setDepthPercent(ratio);
        changed();
    }

    public short getTickLabelPosition(short type, int index)
    {
        return axis(type, index).getMajorTick().getLabelPosition();
    }

    public void setTickLabelPosition(short type, int index, short position)
    {
        if (position < 0 || position > 3)
            ArrayUtil.throwBadArgument();
        axis(type, index).setTickLabelPosition(position);
        changed();
    }

    // ---- gridlines

    /** Whether the value axis shows major gridlines. */
    public boolean isMajorGridVisible()
    {
        return isMajorGridVisible((short) 1, 0);
    }

    public void setMajorGridVisible(boolean visible)
    {
        setMajorGridVisible((short) 1, 0, visible);
    }

    public boolean isMajorGridVisible(short type, int index)
    {
        return axis(type, index).getMajorGridlines().isVisible();
    }

    public void setMajorGridVisible(short type, int index, boolean visible)
    {
        axis(type, index).getMajorGridlines().setVisible(visible);
        changed();
    }

    public boolean isMinorGridVisible()
    {
        return isMinorGridVisible((short) 1, 0);
    }

    public void setMinorGridVisible(boolean visible)
    {
        setMinorGridVisible((short) 1, 0, visible);
    }

    public boolean isMinorGridVisible(short type, int index)
    {
        return axis(type, index).getMinorGridlines().isVisible();
    }

    public void setMinorGridVisible(short type, int index, boolean visible)
    {
        axis(type, index).getMinorGridlines().setVisible(visible);
        changed();
    }

    // ---- scales

    private ValueScale valueScale(short type, int index)
    {
        ChartAxis axis = axis(type, index);
        if (axis.getAxisType() != 1)
            ArrayUtil.throwInvalidObjectType();
        return axis.getValueScale();
    }

    private DateScale dateScale(short type, int index)
    {
        ChartAxis axis = axis(type, index);
        if (axis.getAxisType() != 2)
            ArrayUtil.throwInvalidObjectType();
        return axis.getDateScale();
    }

    public boolean isLogScale(short type, int index)
    {
        return valueScale(type, index).isLogarithmic();
    }

    public void setLogScale(short type, int index, boolean logarithmic)
    {
        valueScale(type, index).setLogScale(logarithmic);
        changed();
    }

    public boolean isAxisScaleReversed(short type, int index)
    {
        return axis(type, index).getScale().isReversed();
    }

    public void setAxisScaleReversed(short type, int index, boolean reversed)
    {
        axis(type, index).getScale().setReversed(reversed);
        changed();
    }

    /** The maximum of value axis yAxis (0 the primary, 1 the secondary) is found from the data. */
    public void setAutoMaximumScale(short group, int yAxis, boolean auto)
    {
        valueScale((short) 1, yAxis).setAutoMax(auto);
        changed();
    }

    public void setAutoMinimumScale(short group, int yAxis, boolean auto)
    {
        valueScale((short) 1, yAxis).setAutoMin(auto);
        changed();
    }

    /** Value axis yAxis (0 the primary, 1 the secondary) runs from min to max. */
    public void setScaleValueRange(short group, int yAxis, double min, double max)
    {
        if (min >= max)
            ArrayUtil.throwBadArgument();
        ValueScale scale = valueScale((short) 1, yAxis);
        scale.setMin(min);
        scale.setMax(max);
        changed();
    }

    /** Where the other axis crosses this one: at value, or where the scale finds (auto). */
    public void setAxisScaleCrosses(short type, int index, double value, boolean auto)
    {
        com.selnotia.drawing.AxisScale scale = axis(type, index).getScale();
        if (auto)
        {
            scale.crossAuto = true;
            scale.crossMax = false;
            scale.crossMin = false;
        }
        else
            scale.setCrossesAt(value);
        changed();
    }

    public double getAxisScaleCrosses(short type, int index)
    {
        return axis(type, index).getScale().getCrossValue();
    }

    public boolean isAxisScaleCrossAuto(short type, int index)
    {
        return axis(type, index).getScale().crossAuto;
    }

    public boolean isAxisScaleCrossMax(short type, int index)
    {
        return axis(type, index).getScale().crossesAtMax();
    }

    public void setAxisScaleCrossMax(short type, int index, boolean atMax)
    {
        com.selnotia.drawing.AxisScale scale = axis(type, index).getScale();
        scale.crossMax = atMax;
        if (atMax)
        {
            scale.crossAuto = false;
            scale.crossMin = false;
        }
        changed();
    }

    /** The value axis crosses the category axis between categories (else on them). */
    public boolean isCrossBetween(short type, int index)
    {
        return axis(type, index).getCrossing().isBetween();
    }

    public void setCrossBetween(short type, int index, boolean between)
    {
        axis(type, index).getCrossing().setCrossBetween(between);
        changed();
    }

    /** Every unit-th category is labelled. */
    public int getAxisScaleLabelUnit(short type, int index)
    {
        return axis(type, index).getCategoryScale().getTickLabelSkip();
    }

    public void setAxisScaleLabelUnit(short type, int index, short unit)
    {
        if (unit < 1)
            ArrayUtil.throwBadArgument();
        axis(type, index).getCategoryScale().setTickLabelSkip(unit);
        changed();
    }

    /** A tick mark after every tick-th category. */
    public int getAxisScaleTick(short type, int index)
    {
        return axis(type, index).getCategoryScale().getTickMarkSkip();
    }

    public void setAxisScaleTick(short type, int index, short tick)
    {
        if (tick < 1)
            ArrayUtil.throwBadArgument();
        axis(type, index).getCategoryScale().setTickMarkSkip(tick);
        changed();
    }

    public double getScaleMajorUnit(short type, int index)
    {
        return valueScale(type, index).getMajorUnit();
    }

    public void setScaleMajorUnit(short type, int index, double unit)
    {
        if (unit <= 0)
            ArrayUtil.throwBadArgument();
        valueScale(type, index).setMajorUnit(unit);
        changed();
    }

    public double getScaleMinorUnit(short type, int index)
    {
        return valueScale(type, index).getMinorUnit();
    }

    public void setScaleMinorUnit(short type, int index, double unit)
    {
        if (unit <= 0)
            ArrayUtil.throwBadArgument();
        valueScale(type, index).setMinorUnit(unit);
        changed();
    }

    public boolean isScaleMajorUnitAuto(short type, int index)
    {
        return valueScale(type, index).isAutoMajorUnit();
    }

    public void setScaleMajorUnitAuto(short type, int index, boolean auto)
    {
        valueScale(type, index).setAutoMajorUnit(auto);
        changed();
    }

    public boolean isScaleMinorUnitAuto(short type, int index)
    {
        return valueScale(type, index).isAutoMinorUnit();
    }

    public void setScaleMinorUnitAuto(short type, int index, boolean auto)
    {
        valueScale(type, index).setAutoMinorUnit(auto);
        changed();
    }

    /** The display unit of the value axis: one of its units, or -1 and a custom unit. */
    public void setValueScaleDisplayUnit(short type, int index, short unit, short custom)
    {
        ValueScale scale = valueScale(type, index);
        scale.displayUnit = unit;
        scale.customUnit = custom;
        changed();
    }

    public boolean isTimeScaleBaseUnitAuto(short type, int index)
    {
        return dateScale(type, index).isAutoBaseUnit();
    }

    public void setTimeScaleBaseUnitAuto(short type, int index, boolean auto)
    {
        dateScale(type, index).setAutoBaseUnit(auto);
        changed();
    }

    /** The major step of a time axis: count units of timeUnit (0 days, 1 months, 2 years). */
    public void setTimeScaleMajorUnit(short type, int index, short timeUnit, int count)
    {
        if (timeUnit < 0 || timeUnit > 2 || count < 1)
            ArrayUtil.throwBadArgument();
        dateScale(type, index).setMajorUnit(count, timeUnit);
        changed();
    }

    public void setTimeScaleMinorUnit(short type, int index, short timeUnit, int count)
    {
        if (timeUnit < 0 || timeUnit > 2 || count < 1)
            ArrayUtil.throwBadArgument();
        dateScale(type, index).setMinorUnit(count, timeUnit);
        changed();
    }

    /** The dates are counted in baseUnit, and the axis steps by interval of them. */
    public void setTimeScaleBaseUnitAndInterval(short type, int index, short baseUnit, int interval)
    {
        if (baseUnit < 0 || baseUnit > 2 || interval < 1)
            ArrayUtil.throwBadArgument();
        DateScale scale = dateScale(type, index);
        scale.setBaseUnit(baseUnit);
        scale.setMajorUnit(interval, baseUnit);
        changed();
    }

    // ---- drop lines

    public boolean isDropLinesVisible()
    {
        return group().getDropLines().isVisible();
    }

    public void setDropLinesVisible(boolean visible)
    {
        group().getDropLines().setVisible(visible);
        changed();
    }

    // ---- data labels

    public String getDataLabelText(int series, int point)
    {
        return series(series).getDataLabel(point).getTextFrame().getText();
    }

    /** The label of a point shows text; with auto it shows what the labels of the series show. */
    public void setDataLabelText(int series, int point, String text, boolean auto)
    {
        DataLabels label = series(series).getDataLabel(point);
        label.getTextFrame().setText(auto ? null : text);
        label.getOptions().setAutoText(auto);
        changed();
    }

    // ---- trend lines

    /** Adds a trend line to the series; its index among the series' lines. */
    public int addTrendLine(int series)
    {
        SeriesData s = series(series);
        s.getTrendline();
        changed();
        return s.getTrendlineCount() - 1;
    }

    public int getTrendLineCount(int series)
    {
        return series(series).getTrendlineCount();
    }

    public short getTrendLineType(int series, int index)
    {
        return trendline(series, index).getType();
    }

    public void setTrendLineType(int series, int index, short type)
    {
        if (type < 0 || type > 5)
            ArrayUtil.throwBadArgument();
        trendline(series, index).setType(type);
        changed();
    }

    /** The period of a moving average, the order of a polynomial line. */
    public int getTrendLinePeriod(int series, int index)
    {
        return trendline(series, index).getPeriod();
    }

    public void setTrendLinePeriod(int series, int index, int period)
    {
        if (period < 2)
            ArrayUtil.throwBadArgument();
        trendline(series, index).setPeriod(period);
        changed();
    }

    public double getTrendLineIntercept(int series, int index)
    {
        return trendline(series, index).getIntercept();
    }

    public void setTrendLineIntercept(int series, int index, double intercept, boolean auto)
    {
        trendline(series, index).setIntercept(intercept, auto, true);
        changed();
    }

    public boolean isTrendLineDisplayEquation(int series, int index)
    {
        return trendline(series, index).isDisplayEquation();
    }

    public void setTrendLineDisplayEquation(int series, int index, boolean display)
    {
        trendline(series, index).setDisplayEquation(display);
        changed();
    }

    public boolean isTrendLineDisplayRSquared(int series, int index)
    {
        return trendline(series, index).isDisplayRSquared();
    }

    public void setTrendLineDisplayRSquared(int series, int index, boolean display)
    {
        trendline(series, index).setDisplayRSquared(display);
        changed();
    }

    // ---- formats of the parts

    private ChartFormatData format(com.selnotia.shape.FillFormat fill, com.selnotia.drawing.TextShape text,
        com.selnotia.drawing.DataLabel label, com.selnotia.drawing.MarkerStyle.Entry marker)
    {
        return new ChartFormatData(book, fill, text, label, marker);
    }

    /** The whole chart: its area and its default font. */
    public ChartFormatData getChartFormat()
    {
        return format(chart().frame.getFormat(), chart().frame, null, null);
    }

    public void setChartFormat(ChartFormatData f)
    {
        getChartFormat().copyFrom(f);
    }

    public ChartFormatData getTitleFormat()
    {
        return format(chart().getTitle().getFormat(), chart().getTitle(), null, null);
    }

    public void setTitleFormat(ChartFormatData f)
    {
        getTitleFormat().copyFrom(f);
    }

    /** The plot area, with the data labels of all series. */
    public ChartFormatData getPlotFormat()
    {
        DataLabels labels = book.getSeriesCount() > 0 ? series(0).getDataLabels() : null;
        return format(plot().frame.getFormat(), plot().frame, labels, null);
    }

    public void setPlotFormat(ChartFormatData f)
    {
        getPlotFormat().copyFrom(f);
        for (int i = 1; i < book.getSeriesCount(); i++)
            format(series(i).getFillFormat(), null, series(i).getDataLabels(), null).copyLabelsFrom(f);
    }

    public ChartFormatData getLegendFormat()
    {
        com.selnotia.drawing.TextShape frame = chart().getLegend().getTextFrame();
        return format(frame.getFormat(), frame, null, null);
    }

    public void setLegendFormat(ChartFormatData f)
    {
        getLegendFormat().copyFrom(f);
    }

    public ChartFormatData getSeriesFormat(int series)
    {
        SeriesData s = series(series);
        return format(s.getFillFormat(), null, s.getDataLabels(), s.markers.getEntry(series));
    }

    public void setSeriesFormat(int series, ChartFormatData f)
    {
        getSeriesFormat(series).copyFrom(f);
    }

    public ChartFormatData getDataPointFormat(int series, int point)
    {
        SeriesData s = series(series);
        DataPoint p = s.getDataPoint(point);
        p.enableFormat();
        return format(p.getFillFormat(), null, s.getDataLabel(point), p.getMarker().getEntry(series));
    }

    public void setDataPointFormat(int series, int point, ChartFormatData f)
    {
        getDataPointFormat(series, point).copyFrom(f);
    }

    public ChartFormatData getDataLabelFormat(int series)
    {
        DataLabels labels = series(series).getDataLabels();
        return format(labels.getTextFrame().getFormat(), labels.getTextFrame(), labels, null);
    }

    public void setDataLabelFormat(int series, ChartFormatData f)
    {
        getDataLabelFormat(series).copyFrom(f);
    }

    public ChartFormatData getDataLabelFormat(int series, int point)
    {
        DataLabels labels = series(series).getDataLabel(point);
        return format(labels.getTextFrame().getFormat(), labels.getTextFrame(), labels, null);
    }

    public void setDataLabelFormat(int series, int point, ChartFormatData f)
    {
        getDataLabelFormat(series, point).copyFrom(f);
    }

    /** An axis: its line and the font of its labels. */
    public ChartFormatData getAxisFormat(short type, int index)
    {
        ChartAxis axis = axis(type, index);
        return format(axis.getShapeProperties(), axis.getTextShape(), null, null);
    }

    public void setAxisFormat(short type, int index, ChartFormatData f)
    {
        getAxisFormat(type, index).copyFrom(f);
    }

    public ChartFormatData getAxisTitleFormat(short type, int index)
    {
        com.selnotia.drawing.ChartTitle title = axis(type, index).getTitle();
        return format(title.getFormat(), title, null, null);
    }

    public void setAxisTitleFormat(short type, int index, ChartFormatData f)
    {
        getAxisTitleFormat(type, index).copyFrom(f);
    }

    public ChartFormatData getMajorGridFormat(short type, int index)
    {
        return format(axis(type, index).getMajorGridlines().getShapeProperties(), null, null, null);
    }

    public void setMajorGridFormat(short type, int index, ChartFormatData f)
    {
        getMajorGridFormat(type, index).copyFrom(f);
    }

    public ChartFormatData getMinorGridFormat(short type, int index)
    {
        return format(axis(type, index).getMinorGridlines().getShapeProperties(), null, null, null);
    }

    public void setMinorGridFormat(short type, int index, ChartFormatData f)
    {
        getMinorGridFormat(type, index).copyFrom(f);
    }

    public ChartFormatData getDropLinesFormat()
    {
        ChartLine lines = group().getDropLines();
        return format(lines.getShapeProperties(), null, null, null);
    }

    public void setDropLinesFormat(ChartFormatData f)
    {
        getDropLinesFormat().copyFrom(f);
    }

    public ChartFormatData getTrendLineFormat(int series, int index)
    {
        return format(trendline(series, index).getShapeProperties(), null, null, null);
    }

    public void setTrendLineFormat(int series, int index, ChartFormatData f)
    {
        getTrendLineFormat(series, index).copyFrom(f);
    }
}
