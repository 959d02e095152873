package com.selnotia.chart;

/**
 * An item of a chart that a shape stands for on the screen, such as the label of a title.
 */
public interface ChartElement
{
    boolean isVisible();
}
