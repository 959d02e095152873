package com.selnotia.drawing;

/**
 * The book whose drawings a view shows (BookView); drawing listeners are registered with it.
 */
public interface DrawingBook {
    void addDrawingListener(DrawingListener listener);

    void removeDrawingListener(DrawingListener listener);
}
