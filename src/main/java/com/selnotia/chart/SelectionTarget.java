package com.selnotia.chart;

/**
 * The chart item a selection stands for.
 */
public interface SelectionTarget
{
    /**
     * The kind of item, as a Selectable reports it.
     */
    short getKind();
}
