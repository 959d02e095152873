package com.selnotia.sheet;

/**
 * A book as the layers painted over its views see it: its sheets, and the observers told of its
 * changes.
 */
public interface Book {

	/** The observers told of each change of the book's cells. */
	com.selnotia.core.ObserverList getListenerList();

	/** The number of sheets of the book. */
	int sheetCountValue();
}
