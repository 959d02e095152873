package com.selnotia.drawing;

import com.selnotia.shape.FillFormat;

/**
 * An axis of a chart as a writer reads it: its kind (0 category, 1 value, 2 date, 3 series), its
 * scales, tick marks, gridlines, title, number format and format.
 */
public class Axis
{
    /**
     * A kind of tick mark (0 none, 1 inside, 2 outside, 3 cross) and where the tick labels stand
     * (0 none, 1 low, 2 high, 3 next to the axis).
     */
    public static class TickMark
    {
        short markType = 2;
        short labelPosition = 3;

        public short getMarkType()
        {
            return markType;
        }

        public short getLabelPosition()
        {
            return labelPosition;
        }

        public boolean isDefault()
        {
            return markType == 2 && labelPosition == 3;
        }
    }

    protected final AxisGroup axisGroup;
    protected final short axisIndex;
    protected short axisType;
    protected Boolean auto;
    protected Boolean noMultiLevelLabel;
    protected boolean visible = true;
    protected final TickMark majorTick = new TickMark();
    protected final TickMark minorTick = new TickMark();
    protected final CatAxisOptions categoryOptions = new CatAxisOptions();
    protected final CatAxisOptions seriesOptions = new CatAxisOptions();
    protected final ValAxisOptions valueOptions = new ValAxisOptions();
    protected final DateAxisOptions dateOptions = new DateAxisOptions();
    protected final ChartLine majorGridlines = new ChartLine();
    protected final ChartLine minorGridlines = new ChartLine();
    protected final ChartTitle title = new ChartTitle();
    protected final TextShape textFrame = new TextShape();

    public Axis(AxisGroup axisGroup, short axisIndex)
    {
        this.axisGroup = axisGroup;
        this.axisIndex = axisIndex;
        // The third axis of a group (index 2) is the series axis, kind 3; kind 2 is a date axis.
        this.axisType = axisIndex == 2 ? (short) 3 : axisIndex;
        this.minorTick.markType = 0;
        getScale().setKind(axisType);
    }

    public short getAxisType()
    {
        return axisType;
    }

    public Boolean getAuto()
    {
        return auto;
    }

    public Boolean getNoMultiLevelLabel()
    {
        return noMultiLevelLabel;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public TickMark getMajorTick()
    {
        return majorTick;
    }

    public TickMark getMinorTick()
    {
        return minorTick;
    }

    /**
     * The scale of the axis as its kind has it: the value, date, series or category scale, each
     * carrying the axis's direction and crossing.
     */
    public AxisScale getScale()
    {
        switch (axisType)
        {
            case 1:
                return valueOptions;
            case 2:
                return dateOptions;
            case 3:
                return seriesOptions;
            default:
                return categoryOptions;
        }
    }

    public CategoryScale getCategoryScale()
    {
        return axisType == 3 ? seriesOptions : categoryOptions;
    }

    public CrossSettings getCrossing()
    {
        return categoryOptions;
    }

    public ValueScale getValueScale()
    {
        return valueOptions;
    }

    public DateScale getDateScale()
    {
        return dateOptions;
    }

    public ChartLine getMajorGridlines()
    {
        return majorGridlines;
    }

    public ChartLine getMinorGridlines()
    {
        return minorGridlines;
    }

    public ChartTitle getTitle()
    {
        return title;
    }

    public TextShape getTextFrame()
    {
        return textFrame;
    }

    /** The axis's line and fill: its text frame's, which the reader fills from its c:spPr. */
    public FillFormat getShapeProperties()
    {
        return textFrame.getFormat();
    }
}
