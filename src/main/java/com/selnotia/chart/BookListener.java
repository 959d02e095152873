/*
 * Declares the callbacks through which a listener hears of each kind of change to a book, its
 * sheets, cells, ranges, objects, name, title and selection.
 */
package com.selnotia.chart;

import java.util.EventListener;

/**
 * Listener that is notified of changes to the book.
 */
public interface BookListener extends EventListener
{
    public void bookChanged(BookEvent e);
    public void sheetChanged(BookEvent e);
    public void cellChanged(BookEvent e);
    public void rangeChanged(BookEvent e);
    public void objectChanged(BookEvent e);

    /**
     * Unlike every other callback here, this one takes no event.
     */
    public void changesFlushed();

    public void nameChanged(BookEvent e);

    public void titleChanged(BookEvent e);

    public void selectionChanged(BookEvent e);
}
