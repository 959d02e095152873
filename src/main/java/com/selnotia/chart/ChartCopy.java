package com.selnotia.chart;

import com.selnotia.util.CopyInfo;

/**
 * A copy of a chart's styles into another chart: it names the style container the copies go
 * into.
 */
public class ChartCopy extends CopyInfo
{
    private final ChartStyleContainer owner;

    public ChartCopy(ChartStyleContainer owner)
    {
        this.owner = owner;
    }

    /**
     * The container copies made with copyInfo go into; null when the copy names none.
     */
    public static ChartStyleContainer ownerFor(CopyInfo copyInfo)
    {
        return copyInfo instanceof ChartCopy ? ((ChartCopy) copyInfo).owner : null;
    }
}
