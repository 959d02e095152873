package com.selnotia.chart;

import com.selnotia.chart.ref.ChartSeriesValue;

/**
 * What a chart needs to know of the sheet it takes its data from: the series bound to the
 * sheet, counted and given by index.
 */
public interface SheetInfo
{
    /** The number of series bound to the sheet. */
    int getSeriesCount();

    /** The series at index, 0 &lt;= index &lt; getSeriesCount(). */
    ChartSeriesValue getSeries(int index);
}
