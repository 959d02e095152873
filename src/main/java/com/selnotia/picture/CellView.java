package com.selnotia.picture;

import com.selnotia.chart.BookState;

/**
 * The view of the data of a chart (its cells), as a view context hands it out.
 */
public class CellView
{
    private final BookState book;

    public CellView(BookState book)
    {
        this.book = book;
    }

    public BookState getBook()
    {
        return book;
    }
}
