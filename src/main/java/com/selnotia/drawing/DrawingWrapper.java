package com.selnotia.drawing;

import com.selnotia.chart.BookEvent;
import com.selnotia.chart.BookListener;

/**
 * Follows the changes of a chart (SheetStyles) for a layer of a sheet view: every change
 * rebuilds the layer's drawing.
 */
public class DrawingWrapper implements BookListener
{
    private final SheetDrawingHost host;

    public DrawingWrapper(SheetDrawingHost host)
    {
        this.host = host;
    }

    private void changed()
    {
        host.refreshDrawing();
    }

    public void bookChanged(BookEvent e)
    {
        changed();
    }

    public void sheetChanged(BookEvent e)
    {
        changed();
    }

    public void cellChanged(BookEvent e)
    {
        changed();
    }

    public void rangeChanged(BookEvent e)
    {
        changed();
    }

    public void objectChanged(BookEvent e)
    {
        changed();
    }

    public void changesFlushed()
    {
        changed();
    }

    public void nameChanged(BookEvent e)
    {
        changed();
    }

    public void titleChanged(BookEvent e)
    {
        changed();
    }

    public void selectionChanged(BookEvent e)
    {
        changed();
    }
}
