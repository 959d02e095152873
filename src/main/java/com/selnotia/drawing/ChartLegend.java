package com.selnotia.drawing;

/**
 * The legend of a chart as a reader sets it.
 */
public class ChartLegend extends Legend
{
    public void setPosition(short position)
    {
        this.position = position;
    }
}
