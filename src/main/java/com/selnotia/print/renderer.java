package com.selnotia.print;

import com.selnotia.draw.LayoutUtil;

/**
 * Draws the printed pages of a book on a canvas (PrintController).
 */
public interface renderer {
    void drawPages(LayoutUtil canvas, int pageNumber);
}
