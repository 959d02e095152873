package com.selnotia.drawing;

import com.selnotia.chart.SheetFacade;
import com.selnotia.core.BookException;
import com.selnotia.util.CacheOwner;

/**
 * The facade over the chart of a drawing container (SheetStyles): besides what SheetFacade
 * reaches, the chart's style (its built-in format index) and how it plots hidden and empty
 * cells. It is pointed at the view that shows the chart.
 */
public class StyleFormatter extends SheetFacade
{
    private final SheetStyles styles;

    public StyleFormatter(SheetStyles styles, CacheOwner cacheOwner)
    {
        super(styles, cacheOwner);
        this.styles = styles;
    }

    /**
     * The style of the chart, one of its built-in formats.
     */
    public short getFormatIndex()
    {
        return getBuiltIn();
    }

    public void setFormatIndex(short format) throws BookException
    {
        setBuiltIn(format);
    }

    /**
     * The facade's selection and printing go through this view from now on.
     */
    public void setView(DrawingView view)
    {
        setHandleHost(view.getHandleHost());
    }

    public boolean isPlotVisibleOnly()
    {
        return styles.getBookSettings().isPlotVisibleOnly();
    }

    public void setPlotVisibleOnly(boolean plotVisibleOnly)
    {
        styles.getBookSettings().setPlotVisibleOnly(plotVisibleOnly);
    }

    public short getDisplayBlanksAs()
    {
        return styles.getBookSettings().getDisplayBlanksAs();
    }

    public void setDisplayBlanksAs(short displayBlanksAs)
    {
        styles.getBookSettings().setDisplayBlanksAs(displayBlanksAs);
    }
}
