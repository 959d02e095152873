package com.selnotia.drawing;

/**
 * Listens to the drawings of a book (see DrawingBook).
 */
public interface DrawingListener {
}
