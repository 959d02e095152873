package com.selnotia.print;

import com.selnotia.core.BookException;
import com.selnotia.draw.Resolution;
import com.selnotia.graphics.Canvas;
import com.selnotia.preview.PreviewLayout;
import com.selnotia.sheet.DrawingContainer;
import com.selnotia.sheet.HeaderFooter;
import com.selnotia.view.PrintDevice;

import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.attribute.PrintRequestAttributeSet;

/**
 * Prints the pages of a document through java.awt.print (see the sheet printer). The subclass
 * lays the pages out (measure) and paints one (paint, after which the page layout paints the
 * cells). Pages are measured and painted at DPI on the job's graphics in points; page sizes and margins are in
 * inches: the paper, its orientation and the margins are those of the page settings.
 */
public abstract class BasePrinter implements Pageable, Printable {
    protected final Object context;
    protected final DrawingContainer view;
    protected final HeaderFooter settings;
    private final boolean showProgress;
    private PrinterJob job;
    private PageFormat format;
    private int pageCount = -1;

    protected BasePrinter(Object context, DrawingContainer view, HeaderFooter settings, boolean showProgress, PrinterJob job) {
        this.context = context;
        this.view = view;
        this.settings = settings;
        this.showProgress = showProgress;
        this.job = job;
    }

    /** The layout the cells of a page are painted by. */
    public abstract PreviewLayout getLayout();

    /** Lays the pages out on canvas and returns their number. */
    public abstract int measure(Canvas canvas);

    /** Paints the page at index; the subclass places it, then this paints the cells. */
    public void paint(Canvas canvas, int index) {
        getLayout().paint(canvas);
    }

    /**
     * Begins a step of printing: the view is held locked, so that the book does not change while
     * pages are laid out or painted. Each step is ended by endPrint.
     */
    protected void beginPrint() {
        view.lock();
    }

    protected void endPrint() {
        view.unlock();
    }

    /** True when the printing shows its progress. */
    public boolean isShowProgress() {
        return showProgress;
    }

    /**
     * Prints all pages on the job given at construction, or on the default printer. With prompt
     * the print dialog is shown first, when there is a screen, and cancelling it prints nothing.
     */
    protected void runPrintJob(boolean prompt, boolean async, PrintRequestAttributeSet attributes) throws BookException {
        if (job == null)
            job = PrinterJob.getPrinterJob();
        format = job.defaultPage();
        // the paper (in twips) and the orientation of the page setup
        java.awt.print.Paper paper = format.getPaper();
        double w = settings.getPaperWidth() / 20.0, h = settings.getPaperHeight() / 20.0;
        paper.setSize(w, h);
        paper.setImageableArea(0, 0, w, h);
        format.setPaper(paper);
        format.setOrientation(settings.landscape ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);
        format = job.validatePage(format);
        pageCount = -1;
        job.setPageable(this);
        // the copies of the page setup (setPrintNumberOfCopies); the dialog may change them
        if (settings.getCopies() > 0)
            job.setCopies(settings.getCopies());
        if (prompt && !GraphicsEnvironment.isHeadless()) {
            boolean ok = attributes == null ? job.printDialog() : job.printDialog(attributes);
            if (!ok)
                return;
        }
        try {
            if (attributes == null)
                job.print();
            else
                job.print(attributes);
        } catch (PrinterException e) {
            throw new BookException(e);
        }
    }

    /** The resolution pages are laid out and painted at: sizes in twips round to a twentieth of a point. */
    private static final int DPI = 1440;

    /** A device over the job's graphics, which are in points, scaled to DPI. */
    private PrintDevice createDevice(Graphics g) {
        ((java.awt.Graphics2D) g).scale(72.0 / DPI, 72.0 / DPI);
        PrintDevice device = new PrintDevice();
        device.setup(null, g, null, false, null);
        Resolution.of(device).setDpi(DPI, DPI);
        return device;
    }

    public int getNumberOfPages() {
        if (pageCount < 0) {
            Graphics g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics();
            try {
                pageCount = measure(createDevice(g));
            } finally {
                g.dispose();
            }
        }
        return pageCount;
    }

    public PageFormat getPageFormat(int pageIndex) {
        return getFormat();
    }

    public Printable getPrintable(int pageIndex) {
        return this;
    }

    public int print(Graphics g, PageFormat f, int pageIndex) throws PrinterException {
        if (pageIndex < 0 || pageIndex >= getNumberOfPages())
            return NO_SUCH_PAGE;
        paint(createDevice(g), pageIndex);
        return PAGE_EXISTS;
    }

    private PageFormat getFormat() {
        if (format == null)
            format = new PageFormat();
        return format;
    }

    // the page, in inches

    public double getPageWidth() {
        return getFormat().getWidth() / 72.0;
    }

    public double getPageHeight() {
        return getFormat().getHeight() / 72.0;
    }

    public double getLeftMargin() {
        return settings.getLeftMargin();
    }

    public double getTopMargin() {
        return settings.getTopMargin();
    }

    public double getRightMargin() {
        return settings.getRightMargin();
    }

    public double getBottomMargin() {
        return settings.getBottomMargin();
    }

    // lengths in inches as pixels of a canvas

    protected int measureWidth(Canvas canvas, double inches) {
        return (int) Math.round(inches * Resolution.of(canvas).getDpiX());
    }

    protected int measureHeight(Canvas canvas, double inches) {
        return (int) Math.round(inches * Resolution.of(canvas).getDpiY());
    }

    /** A vertical offset from the page edge, such as a header or footer margin. */
    protected int measureOffset(Canvas canvas, double inches) {
        return measureHeight(canvas, inches);
    }

    /** An inset from the page edges, measured across. */
    protected int measureScale(Canvas canvas, double inches) {
        return measureWidth(canvas, inches);
    }
}
