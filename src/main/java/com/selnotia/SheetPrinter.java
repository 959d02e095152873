/*
 * Prints a sheet or book through java.awt.print, serving as both the Pageable and the Printable
 * given to a PrinterJob. print2 picks the job, pushes copies and paper into it, may show the print
 * dialog, then starts printing, after which the job calls back getNumberOfPages, getPageFormat and
 * print. countPages builds a measuring canvas and fixes the page range. print reuses that canvas
 * with the real graphics and maps each job index into the owner's page range, which runs backwards
 * when it was given backwards. Failures go to handleError, which records them on the owner.
 */
package com.selnotia;

import com.selnotia.draw.LayoutUtil;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.FormatException;
import com.selnotia.util.XlsException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.attribute.PrintRequestAttributeSet;

public class SheetPrinter extends com.selnotia.print.PrintEngine implements Pageable, Printable {

    private Component component;
    private boolean reversed = false;
    private boolean aborted = false;
    private boolean paintBackground = true;
    /**
     * Both are -1 until the first page after print2 records its units.
     */
    private int lastUnitX = -1, lastUnitY = -1;
    private PrinterJob printerJob;
    private PageFormat pageFormat;

    public SheetPrinter(com.selnotia.print.PrinterFactory printerFactory, Object component, com.selnotia.print.PageLayout owner, CacheOwner co, PrinterJob job) {
        super(owner, printerFactory, co);
        this.component = (Component) component;
        printerJob = job;
    }

    /** A printer for the same owner, job and component. */
    @Override
    public com.selnotia.util.Copyable newInstance(com.selnotia.util.CopyInfo copyInfo) {
        return new SheetPrinter(printerFactory, component, owner, context, printerJob);
    }

    @Override
    public void print2(boolean prompt, boolean async, PrintRequestAttributeSet pset) throws XlsException {
        // handleError throws for any non-null error other than an abort, so a missing job or page
        // stops the call at that point.
        if (printerJob == null)
            printerJob = PrinterJob.getPrinterJob();
        if (printerJob == null)
            handleError(new FormatException());
        applyCopies(printerJob);

        pageFormat = printerJob.defaultPage();
        if (pageFormat == null)
            handleError(new FormatException());

        Paper paper = pageFormat.getPaper();
        // Margins come from the paper: the right one is width minus imageable width minus
        // imageable left, so 612 wide with 468 imageable at 72 gives 72.
        applyDefaults(
                paper.getWidth(),
                paper.getHeight(),
                paper.getImageableX(),
                paper.getImageableY(),
                paper.getWidth() - paper.getImageableWidth() - paper.getImageableX(),
                paper.getHeight() - paper.getImageableHeight() - paper.getImageableY(),
                -1, -1, 1, pageFormat.getOrientation() != PageFormat.LANDSCAPE ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT
        );
        applyPageFormat(pageFormat);

        printerJob.setPrintable(this, pageFormat); //添加打印监听类,并且设置PageFormat;
        // The later setPageable call is the one the job follows, so getPageFormat and getPrintable
        // supply each page.
        printerJob.setPageable(this);

        // The selection index and the dialog-showing flag are saved first and restored in finally,
        // even if printDialog throws.
        if (prompt && AbstractSwingView.getInstance().isInteractive()) {
            boolean dialogWasShowing = ((AbstractSwingView) printerFactory).isDialogShowing();
            ((AbstractSwingView) printerFactory).setDialogShowing(true);
            ((AbstractSwingView) printerFactory).beginModal();
            int selectionIndex = printerFactory.getSelection().getIndex();
            boolean accepted;
            try {
                accepted = printerJob.printDialog(); //显示打印设置对话框
            }
            finally {
                printerFactory.getSelection().setIndex(selectionIndex);
                ((AbstractSwingView) printerFactory).setDialogShowing(dialogWasShowing);
                ((AbstractSwingView) printerFactory).endModal();
            }
            // A cancelled dialog returns without printing; an accepted one writes the dialog-used
            // flag and changed copies back to the owner.
            if (!accepted)
                return;
            if (!owner.isPrintDialogUsed())
                owner.setPrintDialogUsed(true);
            int copies = printerJob.getCopies();
            if (copies != owner.getCopies())
                owner.setCopies(copies);
        }

        //打印
        paintBackground = true;
        // Reset so the first page paints the background and recomputes the range at the printer's
        // units.
        lastUnitX = -1;
        lastUnitY = -1;
        try {
            if (pset == null)
                printerJob.print();
            else
                printerJob.print(pset);
        }
        catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Clears the job and canvas, records even a null or abort error on the owner, and rethrows
     * anything else as a FormatException.
     */
    @Override
    protected void handleError(Throwable e) throws FormatException {
        printerJob = null;
        canvas = null;
        owner.setError(e);
        if (e != null && !(e instanceof PrinterAbortException))
            throw e instanceof FormatException ? (FormatException) e : new FormatException(e);
    }

    /**
     * Falls back to the toolkit, then to 96 dpi, when a lookup throws.
     */
    private int getScreenResolution() {
        try {
            return FontInfo.getScreenResolution(component);
        } catch (Throwable ex) {
            //ignore
        }
        try {
            return Toolkit.getDefaultToolkit().getScreenResolution();
        } catch (Throwable ex) {
            //ignore
        }
        return 96;
    }

    @Override
    protected int countPages() {
        if (canvas == null) {
            canvas = new FontInfo();
            Graphics g = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_BINARY).getGraphics();
            canvas.setup(component, g, printerFactory, true, context);
            // 50 units per screen dot: 96 dpi gives 4800.
            int unit = 50 * getScreenResolution();
            canvas.setResolution(unit, unit);
            canvas.setPrinting(true);
        }
        applyPageFormat(pageFormat);
        return computePageRange(canvas);
    }

    protected void onPage(int page) {
        //do nothing
    }

    /**
     * firstPage keeps the total page count; columnsPerPage and pageLimit become the first and last
     * requested pages, clamped to 0 and to total - 1, and are swapped if backwards. With 10 pages,
     * first 7 and last 2 give 2, 7, reversed, count 6.
     */
    private int computePageRange(LayoutUtil canvas) {
        pageCount = firstPage = owner.countPages(canvas);
        // nothing to print has no range (the last page, -1, is not a reversed one)
        if (pageCount <= 0)
            return pageCount;
        columnsPerPage = owner.getFirstPage();
        if (columnsPerPage < 0)
            columnsPerPage = 0;
        pageLimit = owner.getLastPage();
        if (pageLimit < 0 || pageLimit >= pageCount)
            pageLimit = pageCount - 1;
        if (pageLimit < columnsPerPage) {
            int tmp = columnsPerPage;
            columnsPerPage = pageLimit;
            pageLimit = tmp;
            reversed = true;
        }
        pageCount = pageLimit - columnsPerPage + 1;
        return pageCount;
    }

    /**
     * Orientation 1 swaps width and height; either way the imageable area is the whole paper. It
     * needs printerJob to be set.
     */
    private void applyPageFormat(PageFormat f) {
        Paper p = f.getPaper();
        double w = owner.getPaperWidth();
        if (w <= 0)
            w = p.getWidth();
        double h = owner.getPaperHeight();
        if (h <= 0)
            h = p.getHeight();
        switch (owner.getOrientation()) {
            case 1:
                p.setSize(h, w);
                p.setImageableArea(0, 0, h, w);
                f.setPaper(p);
                f.setOrientation(PageFormat.LANDSCAPE);
                break;
            default:
                p.setSize(w, h);
                p.setImageableArea(0, 0, w, h);
                f.setPaper(p);
                f.setOrientation(PageFormat.PORTRAIT);
                break;
        }
        printerJob.validatePage(f);
    }

    /**
     * A positive owner count wins; otherwise the job keeps its own count, raised to at least 1.
     */
    private void applyCopies(PrinterJob job) {
        int copies = owner.getCopies();
        if (copies < 1) {
            if (job.getCopies() < 1)
                job.setCopies(1);
        } else
            job.setCopies(copies);
    }

    public int getNumberOfPages() {
        return countPages();
    }

    /**
     * A page takes its sheet's paper and orientation; other owners' pages share the one PageFormat.
     */
    public PageFormat getPageFormat(int i) throws IndexOutOfBoundsException {
        // the pages of a book's sheets each take their own sheet's paper and orientation
        if (owner instanceof com.selnotia.sheet.PrintTask && pageFormat != null && pageCount > 0) {
            ((com.selnotia.sheet.PrintTask) owner).selectPage(firstPage != pageCount ? reversed ? pageLimit - i : i + columnsPerPage : i);
            PageFormat f = (PageFormat) pageFormat.clone();
            applyPageFormat(f);
            return f;
        }
        return pageFormat;
    }

    public Printable getPrintable(int i) throws IndexOutOfBoundsException {
        return this;
    }

    public boolean usesCustomPrinter() {
        return printerJob instanceof CustomPrinterJob;
    }

    public int print(Graphics g, PageFormat f, int page) throws PrinterException {
        Graphics2D g2=(Graphics2D)g;
        try {
            // The graphics are scaled by 0.05 and 1440 units are used, since 1440 × 0.05 = 72 per
            // inch.
            if(usesCustomPrinter())
                g2.scale(0.05, 0.05);
            AffineTransform old = g2.getTransform();
            AffineTransform nt = null;
            int xUnit = 72, yUnit = 72;
            if(usesCustomPrinter()) {
                xUnit = 1440;
                yUnit = 1440;
            }
            else {
                // A scale of 8.333 gives (int)(8.333 × 72 + 0.5) = 600 units; the scale is then
                // divided out so drawing happens in device units, and nt keeps the original
                // transform.
                if (old.getScaleX() != 1.0 || old.getScaleY() != 1.0) {
                    nt = new AffineTransform(old);
                    if (f.getOrientation() == PageFormat.LANDSCAPE && old.getScaleX() == 0.0 && old.getScaleY() == 0.0)
                        old.rotate(Math.PI / 2);
                    double sx = Math.abs(old.getScaleX()), sy = Math.abs(old.getScaleY());
                    xUnit = (int) (sx * 72 + 0.5);
                    yUnit = (int) (sy * 72 + 0.5);
                    old.scale(1 / sx, 1 / sy);
                    if (f.getOrientation() == PageFormat.LANDSCAPE)
                        old.rotate(-Math.PI / 2);
                    g2.setTransform(old);
                }
            }
            if (paintBackground) {
                paintBackground = false;
                g2.setColor(Color.white);
                g2.fillRect((int) f.getImageableX(), (int) f.getImageableY(), (int) f.getImageableWidth(), (int) f.getImageableHeight());
            }
            // Uses the canvas made by countPages, so countPages must have run first.
            canvas.setup(component, g, printerFactory, false, context);
            canvas.setResolution(xUnit, yUnit);
            canvas.setPrinting(true);
            // On the first page the range is recomputed against the printer's units.
            if (lastUnitX == -1 && lastUnitY == -1) {
                lastUnitX = xUnit;
                lastUnitY = yUnit;
                computePageRange(canvas);
            } else if (paintBackground && lastUnitX != xUnit && lastUnitY != yUnit) {
                paintBackground = false;
                computePageRange(canvas);
            }

            // index stays zero-based for the range check; page becomes the owner's page, so in
            // range 3..5 index 1 prints page 4.
            int index = page;
            if (firstPage != pageCount) {
                if (reversed)
                    page = pageLimit - page;
                else
                    page += columnsPerPage;
            }

            if (index >= 0 && index < pageCount) {
                onPage(page);
                owner.printPage(canvas, page);
                if (nt != null) {
                    g2.setTransform(nt);
                }
                return PAGE_EXISTS;
            }
        }
        finally {
        }
        // Indexes outside the range end the job.
        return NO_SUCH_PAGE;
    }
}
