package com.selnotia.chart;

import com.selnotia.model.SharedObject;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;

/**
 * A part of a chart's model that is attached to the format context of the chart while it is
 * shown, and detached when it is taken away.
 */
public abstract class ChartObject extends SharedObject
{
    private final BookState book;
    private FormatContext context;

    protected ChartObject(BookState book)
    {
        this.book = book;
    }

    protected ChartObject(ChartObject other, CopyInfo copyInfo)
    {
        super(other, copyInfo);
        this.book = other.book;
    }

    @Override
    public void copyState(Constraint source, CopyInfo copyInfo)
    {
        this.context = ((ChartObject) source).context;
    }

    public BookState getBook()
    {
        return book;
    }

    FormatContext getFormatContext()
    {
        return context;
    }

    void attach(FormatContext context)
    {
        this.context = context;
    }

    void detach()
    {
        this.context = null;
    }
}
