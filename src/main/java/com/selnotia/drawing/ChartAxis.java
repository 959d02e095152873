package com.selnotia.drawing;

/**
 * An axis of a chart as a reader sets it.
 */
public class ChartAxis extends Axis
{
    public ChartAxis(AxisGroup axisGroup, short axisIndex)
    {
        super(axisGroup, axisIndex);
    }

    public AxisGroup getAxisGroup()
    {
        return axisGroup;
    }

    /**
     * Which axis of its group this is: 0 category, 1 value, 2 series.
     */
    public short getAxisIndex()
    {
        return axisIndex;
    }

    /**
     * True for the axis that runs up the chart: the value axis of columns, the category axis of
     * bars.
     */
    public boolean isVertical()
    {
        boolean bars = axisGroup.getChartGroupCount() > 0 && axisGroup.getChartGroup(0).getKind() == 4;
        return (axisIndex == 1) != bars;
    }

    public void setAxisKind(short kind)
    {
        AxisScale old = getScale();
        this.axisType = kind;
        getScale().copyScale(old);
        getScale().setKind(kind);
    }

    public void setAuto(Boolean auto)
    {
        this.auto = auto;
    }

    public void setNoMultiLevelLabel(Boolean noMultiLevel)
    {
        this.noMultiLevelLabel = noMultiLevel;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public void setMajorTickMark(short type)
    {
        majorTick.markType = type;
    }

    public void setMinorTickMark(short type)
    {
        minorTick.markType = type;
    }

    public void setTickLabelPosition(short position)
    {
        majorTick.labelPosition = position;
    }

    public CatAxisOptions getCategoryOptions()
    {
        return categoryOptions;
    }

    public CatAxisOptions getSeriesOptions()
    {
        return seriesOptions;
    }

    public ValAxisOptions getValueOptions()
    {
        return valueOptions;
    }

    public DateAxisOptions getDateOptions()
    {
        return dateOptions;
    }

    public TextShape getTextShape()
    {
        return textFrame;
    }
}
