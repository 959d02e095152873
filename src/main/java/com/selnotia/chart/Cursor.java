package com.selnotia.chart;

/**
 * The position of a walk over axis values: the value reached, and whether the walk has begun.
 */
class Cursor
{
    double value;
    private boolean started;

    void mark(boolean started)
    {
        this.started = started;
    }

    boolean isStarted()
    {
        return started;
    }
}
