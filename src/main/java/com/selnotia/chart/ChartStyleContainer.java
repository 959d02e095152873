package com.selnotia.chart;

import com.selnotia.draw.StyleContainer;

/**
 * The styles of one chart (its shadow, visibility and fill styles), which a copy of the chart
 * gets its own of.
 */
public class ChartStyleContainer extends StyleContainer
{
    private final BookState book;

    public ChartStyleContainer(BookState book)
    {
        this.book = book;
    }

    public BookState getBook()
    {
        return book;
    }

    @Override
    public com.selnotia.graphics.Palette getPalette()
    {
        return book.getPalette();
    }
}
