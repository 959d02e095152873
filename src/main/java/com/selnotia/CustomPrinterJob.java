package com.selnotia;

import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

/**
 * A printer job that is not bound to a print service: its pages go to the output of a subclass
 * (see PdfWriter). It shows no dialogs, and the graphics it hands to the printable are in points,
 * 72 to the inch; SheetPrinter scales them by 0.05 and draws in 1440 units to the inch.
 */
public abstract class CustomPrinterJob extends PrinterJob {
    private Printable printable;
    private PageFormat format;
    private Pageable pageable;
    private int copies = 1;
    private String jobName = "";
    private volatile boolean cancelled;

    public void setPrintable(Printable painter) {
        setPrintable(painter, defaultPage());
    }

    public void setPrintable(Printable painter, PageFormat format) {
        printable = painter;
        this.format = format;
        pageable = null;
    }

    public void setPageable(Pageable document) throws NullPointerException {
        if (document == null)
            throw new NullPointerException();
        pageable = document;
    }

    /**
     * The pages to print: the pageable if one is set, else the printable repeated with its format
     * until it answers NO_SUCH_PAGE.
     */
    protected Pageable getPageable() {
        if (pageable != null)
            return pageable;
        final Printable p = printable;
        final PageFormat f = format;
        return new Pageable() {
            public int getNumberOfPages() {
                return UNKNOWN_NUMBER_OF_PAGES;
            }

            public PageFormat getPageFormat(int pageIndex) {
                return f;
            }

            public Printable getPrintable(int pageIndex) {
                return p;
            }
        };
    }

    /** There is no dialog: the job goes on with its current settings. */
    public boolean printDialog() {
        return true;
    }

    public PageFormat pageDialog(PageFormat page) {
        return page;
    }

    /** A4 portrait with no margins, in points. */
    public PageFormat defaultPage(PageFormat page) {
        PageFormat result = (PageFormat) page.clone();
        Paper paper = new Paper();
        paper.setSize(595.0, 842.0);
        paper.setImageableArea(0, 0, 595.0, 842.0);
        result.setPaper(paper);
        return result;
    }

    /** Any page size is valid here, so the page is returned as given. */
    public PageFormat validatePage(PageFormat page) {
        return page;
    }

    public abstract void print() throws PrinterException;

    public void setCopies(int copies) {
        this.copies = copies;
    }

    public int getCopies() {
        return copies;
    }

    public String getUserName() {
        return System.getProperty("user.name");
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getJobName() {
        return jobName;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
