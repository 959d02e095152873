package com.selnotia.chart;

import java.util.EventObject;

/**
 * A change of a book that its listeners hear of: the book, and the sheet, cell or range the
 * change is in (-1 for none).
 */
public class BookEvent extends EventObject
{
    private final int sheet;
    private final int row;
    private final int column;

    public BookEvent(Object book, int sheet, int row, int column)
    {
        super(book);
        this.sheet = sheet;
        this.row = row;
        this.column = column;
    }

    public int getSheet()
    {
        return sheet;
    }

    public int getRow()
    {
        return row;
    }

    public int getColumn()
    {
        return column;
    }
}
