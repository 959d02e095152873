package com.selnotia.drawing;

/**
 * The context a chart is written from: the drawing context of its sheet object, which the
 * writer asks for the chart's series and titles.
 */
public interface ChartContext
{
    DrawingContainer getContainer();
}
