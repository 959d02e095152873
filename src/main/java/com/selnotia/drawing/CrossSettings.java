package com.selnotia.drawing;

/**
 * Where the crossing axis crosses a category axis: between categories or at them.
 */
public interface CrossSettings
{
    boolean isBetween();

    void setCrossBetween(boolean between);
}
