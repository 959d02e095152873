package com.selnotia.draw;

/**
 * A device that is drawn on: the screen, a printed page or an image (see LayoutUtil).
 */
public interface DrawContext {
    int getWidth();

    int getHeight();
}
