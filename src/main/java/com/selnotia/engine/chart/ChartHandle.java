package com.selnotia.engine.chart;

/** The handle through which the formula engine runs the filters of charts over the book's ranges. */
public interface ChartHandle extends com.selnotia.rangeops.FilterVisitor {
}
