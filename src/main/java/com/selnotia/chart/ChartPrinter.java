package com.selnotia.chart;

import com.selnotia.draw.LayoutUtil;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

/**
 * Prints a chart (a chart sheet) on one page: the chart painted to fill the printable area, or
 * the paper of its sheet's page setup within its margins.
 */
public class ChartPrinter implements Printable
{
    private final BookState book;
    private final com.selnotia.print.PageSetup setup;

    public ChartPrinter(BookState book)
    {
        this(book, null);
    }

    /**
     * A printer of the chart on the paper, in the orientation and within the margins of setup
     * (the page setup of the chart's sheet); with none, on the job's default page.
     */
    public ChartPrinter(BookState book, com.selnotia.print.PageSetup setup)
    {
        this.book = book;
        this.setup = setup;
    }

    /**
     * Prints the chart with job, after the print dialog when showDialog (nothing is printed when
     * the user cancels it). A failure of the printer is thrown as a PrintFailedException.
     */
    public void print(boolean showDialog, PrinterJob job)
    {
        PrinterJob printJob = job != null ? job : PrinterJob.getPrinterJob();
        printJob.setPrintable(this, pageFormat(printJob));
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
        if (setup != null)
        {
            // the page is the whole paper (pageFormat): the chart stands within the margins, in points
            new ChartPainter(book, new HostSettings()).paint(surface, (int) (setup.getLeftMargin() * 72), (int) (setup.getTopMargin() * 72),
                (int) (format.getWidth() - (setup.getLeftMargin() + setup.getRightMargin()) * 72),
                (int) (format.getHeight() - (setup.getTopMargin() + setup.getBottomMargin()) * 72));
            return PAGE_EXISTS;
        }
        new ChartPainter(book, new HostSettings()).paint(surface, (int) format.getImageableX(), (int) format.getImageableY(),
            (int) format.getImageableWidth(), (int) format.getImageableHeight());
        return PAGE_EXISTS;
    }

    /**
     * The job's default page, on the paper and in the orientation of the page setup when there is
     * one, the whole paper printable (print keeps the margins).
     */
    private PageFormat pageFormat(PrinterJob job)
    {
        PageFormat format = job.defaultPage();
        if (setup == null)
            return format;
        java.awt.print.Paper paper = format.getPaper();
        paper.setSize(setup.getPaperWidth() / 20.0, setup.getPaperHeight() / 20.0);
        paper.setImageableArea(0, 0, paper.getWidth(), paper.getHeight());
        format.setPaper(paper);
        format.setOrientation(setup.isLandscape() ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);
        return format;
    }
}
