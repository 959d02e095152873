package com.selnotia.chart;

/**
 * The computed layout of a part of a chart; invalidate asks for it to be computed again.
 */
public class Layout
{
    private boolean valid;

    public void invalidate()
    {
        valid = false;
    }

    public boolean isValid()
    {
        return valid;
    }

    public void validate()
    {
        valid = true;
    }
}
