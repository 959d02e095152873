package com.selnotia.drawing;

/**
 * Listens to the drawings of a book (see DrawingBook).
 */
public interface DrawingListener {
    /** A drawing of the book changed. */
    void drawingChanged();
}
