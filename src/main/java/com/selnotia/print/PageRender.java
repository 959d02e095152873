package com.selnotia.print;

import com.selnotia.draw.DrawContext;

/**
 * Draws a drawing object (a chart, a picture) on the printed pages it falls on.
 */
public interface PageRender {
    void render(DrawContext device, int pageNumber);
}
