package com.selnotia.chart;

/**
 * An item a layout group places: whether it is shown and the room it takes.
 */
public interface LayoutItem
{
    boolean isVisible();

    int getWidth();

    int getHeight();
}
