package com.selnotia.util;

/**
 * An object of a book that the book's change tracker follows, so that changes to it are recorded
 * with the book's.
 */
public interface TrackedItem {
}
