package com.selnotia.chart;

import com.selnotia.draw.CellOffset;

/**
 * A move of a chart item by the mouse: the distance moved (row as x, column as y), whether the
 * move already snapped to the grid, and the adjustment snapping asks for.
 */
public class MoveEvent
{
    private final CellOffset delta = new CellOffset();
    private final CellOffset adjust = new CellOffset();
    private boolean snapped;

    public CellOffset getDelta()
    {
        return delta;
    }

    public void setDelta(int dx, int dy)
    {
        delta.set(dx, dy);
    }

    public boolean isSnapped()
    {
        return snapped;
    }

    public void setSnapped(boolean snapped)
    {
        this.snapped = snapped;
    }

    public void setAdjust(int dx, int dy)
    {
        adjust.set(dx, dy);
    }

    public CellOffset getAdjust()
    {
        return adjust;
    }
}
