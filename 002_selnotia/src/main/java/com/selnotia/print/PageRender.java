package com.selnotia.print;

import com.selnotia.view.PrintDevice;

/**
 * Draws a drawing object (a chart, a picture) on the printed pages it falls on.
 */
public interface PageRender {
    void render(PrintDevice device, int pageNumber);
}
