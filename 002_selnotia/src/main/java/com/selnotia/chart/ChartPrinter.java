package com.selnotia.chart;

import com.selnotia.draw.LayoutUtil;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

/**
 * Prints a chart (a chart sheet) on one page: the chart painted to fill the printable area.
 */
public class ChartPrinter implements Printable
{
    private final BookState book;

    public ChartPrinter(BookState book)
    {
        this.book = book;
    }

    /**
     * Prints the chart with job, after the print dialog when showDialog (nothing is printed when
     * the user cancels it). A failure of the printer is thrown as a PrintFailedException.
     */
    public void print(boolean showDialog, PrinterJob job)
    {
        PrinterJob printJob = job != null ? job : PrinterJob.getPrinterJob();
        printJob.setPrintable(this);
        if (showDialog && !printJob.printDialog())
            return;
        try
        {
            printJob.print();
        }
        catch (PrinterException e)
        {
            throw new com.selnotia.common.PrintFailedException(new IllegalStateException(e));
        }
    }

    public int print(Graphics g, PageFormat format, int page)
    {
        if (page > 0)
            return NO_SUCH_PAGE;
        LayoutUtil surface = new LayoutUtil();
        surface.setup(null, g, null, false, book.getOwner());
        new ChartPainter(book, new HostSettings()).paint(surface, (int) format.getImageableX(), (int) format.getImageableY(),
            (int) format.getImageableWidth(), (int) format.getImageableHeight());
        return PAGE_EXISTS;
    }
}
