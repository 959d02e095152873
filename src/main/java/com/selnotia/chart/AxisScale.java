package com.selnotia.chart;

import com.selnotia.util.CacheOwner;
import com.selnotia.util.CollateInfo;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable;
import com.selnotia.util.Copyable2;
import com.selnotia.util.FormatWriter;
import com.selnotia.util.LocaleInfo;
import com.selnotia.util.MatrixCell;
import com.selnotia.util.NestedArray;

/**
 * The scale of an axis drawing: its source values are the cells of the drawing's shape (row 0
 * holds the categories), its ticks are kept in arrays of cells, and the crossing axis crosses it
 * at its maximum (upperFixed), its minimum (lowerFixed) or at rawValue. With a trailing tick the
 * values stand between the ticks, half a step in.
 */
public abstract class AxisScale implements Copyable2
{
    protected final Drawing drawing;
    protected boolean upperFixed;
    protected boolean lowerFixed;
    protected double rawValue;
    private boolean betweenTicks = true;

    protected AxisScale(Drawing drawing)
    {
        this.drawing = drawing;
    }

    protected AxisScale(AxisScale src, CopyInfo copyInfo)
    {
        this.drawing = src.drawing;
    }

    public Constraint clone(CopyInfo copyInfo)
    {
        Copyable copy = newInstance(copyInfo);
        copy.copy(this, copyInfo);
        return copy;
    }

    /**
     * 0 for two scales with the same settings, else 1.
     */
    public int compare(Constraint o)
    {
        if (!(o instanceof AxisScale))
            return 1;
        AxisScale other = (AxisScale) o;
        return upperFixed == other.upperFixed && lowerFixed == other.lowerFixed && rawValue == other.rawValue
                && betweenTicks == other.betweenTicks ? 0 : 1;
    }

    public int compare(Constraint o, CollateInfo collateInfo)
    {
        return compare(o);
    }

    public boolean equals(Constraint o)
    {
        return compare(o) == 0;
    }

    public boolean equals(Constraint o, CopyInfo copyInfo)
    {
        return compare(o) == 0;
    }

    public boolean isEmpty()
    {
        return getSourceCount() == 0;
    }

    /**
     * Drops the scale's settings.
     */
    public void dispose()
    {
        initDefaults();
    }

    public void copy(Constraint source, CopyInfo copyInfo)
    {
        AxisScale other = (AxisScale) source;
        upperFixed = other.upperFixed;
        lowerFixed = other.lowerFixed;
        rawValue = other.rawValue;
        betweenTicks = other.betweenTicks;
    }

    void initDefaults()
    {
        upperFixed = false;
        lowerFixed = false;
        rawValue = 0;
        betweenTicks = true;
    }

    /**
     * The source values changed: the axis is laid out again.
     */
    void refresh()
    {
        drawing.context.getLayout().invalidate();
    }

    public void setCrossing(boolean atMax, boolean atMin, double value)
    {
        upperFixed = atMax;
        lowerFixed = atMin;
        rawValue = value;
        notifyChanged(true);
    }

    public boolean hasTrailingTick()
    {
        return betweenTicks;
    }

    public void setTrailingTick(boolean betweenTicks)
    {
        this.betweenTicks = betweenTicks;
        notifyChanged(true);
    }

    public abstract int getTickCount();

    protected static void throwBadArgument()
    {
        com.selnotia.util.ArrayUtil.throwBadArgument();
    }

    /**
     * The position of the last tick, where a crossing at the maximum stands.
     */
    public double getScaledMax()
    {
        return Math.max(0, getTickCount() - 1);
    }

    /**
     * The number of source values of the axis.
     */
    int getSourceCount()
    {
        AbstractShape shape = drawing.getShape();
        return shape == null ? 0 : shape.getRowCount();
    }

    /**
     * The source cell at column j of row i.
     */
    public MatrixCell tickAt(int i, int j)
    {
        AbstractShape shape = drawing.getShape();
        return shape == null ? null : shape.getMatrixCell(i, j);
    }

    /**
     * The cell tick j stands for, on row i.
     */
    MatrixCell resolveTick(int i, int j)
    {
        return tickAt(i, j);
    }

    /**
     * The format tick labels are written with; null for the values' own.
     */
    FormatWriter formatFor(int index)
    {
        return null;
    }

    LocaleInfo describeTick(int i, int j, LocaleInfo out)
    {
        return drawing.getBook().formatValue(resolveTick(i, j), formatFor(j), out);
    }

    /**
     * Empties ticks down to count cells.
     */
    void addTick(NestedArray ticks, int count)
    {
        ticks.setSize(count, true);
    }

    /**
     * Appends a tick at value.
     */
    void addTick(NestedArray ticks, double value)
    {
        ticks.append(new MatrixCell(value));
    }

    ShapeContext context()
    {
        return drawing.context;
    }

    CacheOwner getOwner()
    {
        return drawing.getBook().getOwner();
    }

    void notifyChanged(boolean changed)
    {
        drawing.notifyListeners(changed);
    }
}
