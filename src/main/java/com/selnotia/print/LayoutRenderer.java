package com.selnotia.print;

/**
 * Lays out the contents of a shape's view; released with the view.
 */
public interface LayoutRenderer {
    void release();
}
