package com.selnotia.sheet;

/**
 * The auto filter of a sheet, as the sheet's holder of it (getCharts) gives it: while it is
 * active, the rows it hides stay hidden when rows are shown again.
 */
public interface ChartCollection extends com.selnotia.sheet.filter.AutoFilter {
}
