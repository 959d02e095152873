package com.selnotia.view;

import com.selnotia.graphics.Canvas;

/**
 * The canvas of a printed page: pages are laid out and drawn on it at the printer's resolution
 * (see PagedDocument).
 */
public class PrintDevice extends Canvas {
    public PrintDevice() {
        setPrinting(true);
    }
}
