package com.selnotia.chart;

/**
 * A note on a chart, shown through its label.
 */
public class Comment
{
    private final Caption label = new Caption();

    public Caption getLabel()
    {
        return label;
    }
}
