package com.selnotia.j;

/**
 * Listens to a palette for changed colors.
 */
public interface ViewListener {
    void invalidateColors(ColorChange evt);
}
