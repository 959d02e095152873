package com.selnotia.print;

import com.selnotia.draw.LayoutUtil;

/**
 * The printout of one sheet in a book's printing (see PrintController).
 */
public interface PrintReport {
    void drawPage(LayoutUtil canvas, int pageNumber);
}
