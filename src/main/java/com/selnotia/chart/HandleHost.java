package com.selnotia.chart;

import com.selnotia.draw.LayoutUtil;
import com.selnotia.draw.RegionSet;
import com.selnotia.picture.PictureContext;
import com.selnotia.print.PageLayout;
import com.selnotia.print.PrintContext;
import com.selnotia.print.Printer;
import com.selnotia.util.XlsException;

import java.util.concurrent.ExecutorService;

/**
 * The view of a chart: it paints the chart (ChartPainter) at a size and zoom, keeps the frame
 * the chart's items are laid out in, tracks the selection among them (HandleTracker), collects
 * the regions to repaint, and lays the chart out on printed pages (PageLayout) for the printer
 * it was given.
 */
public class HandleHost implements PageLayout, PrintContext, PictureContext
{
    /**
     * Where the view's background work runs, and whether it shows tool tips.
     */
    public class Environment
    {
        public boolean tooltipsEnabled = true;

        public ExecutorService getExecutor()
        {
            return book.getOwner().getExecutor();
        }
    }

    /**
     * The window the view is shown in.
     */
    public class Window
    {
        private boolean active = true;

        public boolean isActive()
        {
            return active;
        }

        public void setActive(boolean active)
        {
            this.active = active;
        }
    }

    /**
     * The regions waiting to be repainted.
     */
    public class Regions
    {
        private final RegionSet pending = new RegionSet();

        public void addRegions(RegionSet regions)
        {
            pending.addAll(regions);
        }

        public RegionSet getPending()
        {
            return pending;
        }
    }

    private final BookState book;
    private final Printer printer;
    public final Regions handles = new Regions();
    private final Environment environment = new Environment();
    private final Window window = new Window();
    private final HandleTracker tracker;
    private final Frame2 frame;
    private final SheetController controller;
    private HostSettings settings = new HostSettings();
    private PageHandle pageHandle;
    private int mode;
    private int dpiX = 96;
    private int dpiY = 96;
    private int width;
    private int height;
    private boolean layoutValid;
    private int updateDepth;

    // the page layout, in points
    private double pageWidth = -1;
    private double pageHeight = -1;
    private double leftMargin = -1;
    private double topMargin = -1;
    private double rightMargin = -1;
    private double bottomMargin = -1;
    private int pagesWide = 1;
    private int orientation = -1;
    private int copies = 1;
    private boolean printDialogUsed;
    private int firstPage = -1;
    private int lastPage = -1;
    private Throwable error;

    public HandleHost(BookState book, Printer printer)
    {
        this.book = book;
        this.printer = printer;
        this.tracker = createTracker();
        this.frame = new Frame2(this);
        this.controller = new SheetController(this);
    }

    /**
     * The tracker of the view's selection; a view of its own kind may track with its own.
     */
    protected HandleTracker createTracker()
    {
        return new HandleTracker(this);
    }

    public BookState getBook()
    {
        return book;
    }

    public Printer getPrinter()
    {
        return printer;
    }

    public HostSettings getSettings()
    {
        return settings;
    }

    public void setSettings(HostSettings settings)
    {
        this.settings = settings;
    }

    public PageHandle getPageHandle()
    {
        return pageHandle;
    }

    public void setPageHandle(PageHandle pageHandle)
    {
        this.pageHandle = pageHandle;
    }

    public HandleTracker getHandleTracker()
    {
        return tracker;
    }

    HandleTracker getTracker()
    {
        return tracker;
    }

    public PictureContext getContext()
    {
        return this;
    }

    Frame2 getFrame()
    {
        return frame;
    }

    SheetController getSheetController()
    {
        return controller;
    }

    public Environment getEnvironment()
    {
        return environment;
    }

    public Window getWindow()
    {
        return window;
    }

    String format(int id, String argument)
    {
        return ChartMessages.get().format(id, argument);
    }

    // ---- updates

    public void beginUpdate()
    {
        book.lock();
        updateDepth++;
    }

    public void endUpdate()
    {
        updateDepth--;
        book.unlock();
    }

    /**
     * The view can paint once the chart is ready.
     */
    public boolean isReady()
    {
        return book.isReady();
    }

    /**
     * 1 while an item is being edited, 2 while it is only selected.
     */
    public int getMode()
    {
        return mode;
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    /**
     * A change of the selection is done: the selected item's comment, if it is one, becomes the
     * book's selected comment, and the view repaints.
     */
    public void commit()
    {
        Object value = tracker.getCurrentValue();
        book.getBookSettings().selectComment(value instanceof Comment ? (Comment) value : null);
        refresh();
    }

    /**
     * Tells the view's context that the chart needs painting.
     */
    public void refresh()
    {
        ViewContext context = book.getViewContext();
        if (context != null)
            context.refresh();
    }

    /**
     * The chart is laid out again before it is next painted.
     */
    public void invalidate()
    {
        layoutValid = false;
        book.getPlotView().setUpToDate(false);
        refresh();
    }

    public int getZoom()
    {
        return settings.getZoom();
    }

    public void setZoom(int zoom) throws XlsException
    {
        if (zoom < 10 || zoom > 400)
            com.selnotia.util.ArrayUtil.throwBadArgument();
        settings.setZoom(zoom);
        invalidate();
    }

    /**
     * The resolution of the device the chart is drawn for, in dots per inch across and down (an
     * image is written at the resolution it asks for; a screen has 96): its texts are sized to it.
     */
    public void moveTo(int x, int y)
    {
        dpiX = x > 0 ? x : 96;
        dpiY = y > 0 ? y : 96;
        invalidate();
    }

    /**
     * The item at a point, made the search's candidate; a result without a tool tip when there is
     * none.
     */
    public HitResult hitTest(int x, int y, HandleTracker search)
    {
        search.setAnchor(x, y, (short) 1);
        BaseShape found = frame.itemAt(x, y);
        search.setPending(found);
        HitResult hit = found != null ? found.hitTest(null) : null;
        return hit != null ? hit : new HitResult()
        {
            public void begin(int px, int py)
            {
            }

            public void dragTo(int px, int py)
            {
            }

            public void finish()
            {
            }

            public int getHandleIndex()
            {
                return 0;
            }

            public String getToolTipText()
            {
                return null;
            }
        };
    }

    // ---- painting

    /** The settings the chart is painted with: its zoom taken to the resolution of the device. */
    private HostSettings deviceSettings()
    {
        if (dpiX == 96 && dpiY == 96)
            return settings;
        HostSettings device = new HostSettings();
        device.setZoom(settings.getZoom() * Math.min(dpiX, dpiY) / 96);
        device.setGridVisible(settings.isGridVisible());
        device.setTooltips(settings.isTooltips());
        return device;
    }

    /**
     * Paints the chart at width by height pixels, then the handles of the selection.
     */
    public void dispatchAt(LayoutUtil layout, int width, int height)
    {
        if (width != this.width || height != this.height)
            layoutValid = false;
        this.width = width;
        this.height = height;
        frame.setBounds(0, 0, width, height);
        beginUpdate();
        try
        {
            if (!layoutValid)
            {
                frame.handle(layout, tracker);
                layoutValid = true;
            }
            new ChartPainter(book, deviceSettings()).paint(layout, 0, 0, width, height);
            book.getPlotView().setUpToDate(true);
            tracker.drawSelection(layout);
        }
        finally
        {
            endUpdate();
        }
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    // ---- PageLayout: one page holds the chart, scaled to the printable area

    public boolean isValid()
    {
        return layoutValid;
    }

    public void setValid(boolean valid)
    {
        this.layoutValid = valid;
    }

    public double getPageWidth()
    {
        return pageWidth;
    }

    public void setPageWidth(double width) throws XlsException
    {
        this.pageWidth = width;
    }

    public double getPageHeight()
    {
        return pageHeight;
    }

    public void setPageHeight(double height) throws XlsException
    {
        this.pageHeight = height;
    }

    public double getLeftMargin()
    {
        return leftMargin;
    }

    public void setLeftMargin(double margin)
    {
        this.leftMargin = margin;
    }

    public double getTopMargin()
    {
        return topMargin;
    }

    public void setTopMargin(double margin)
    {
        this.topMargin = margin;
    }

    public double getRightMargin()
    {
        return rightMargin;
    }

    public void setRightMargin(double margin)
    {
        this.rightMargin = margin;
    }

    public double getBottomMargin()
    {
        return bottomMargin;
    }

    public void setBottomMargin(double margin)
    {
        this.bottomMargin = margin;
    }

    public int getPagesWide()
    {
        return pagesWide;
    }

    public void setPagesWide(int pages)
    {
        this.pagesWide = pages;
    }

    public int getOrientation()
    {
        if (orientation >= 0 || pageHandle == null)
            return orientation;
        return pageHandle.isLandscape() ? 1 : 0;
    }

    public void setOrientation(int orientation)
    {
        this.orientation = orientation;
    }

    /**
     * The paper of the page setup, in points (its sizes are in twips).
     */
    public double getPaperWidth()
    {
        return pageHandle == null ? -1 : pageHandle.getPaperWidth() / 20.0;
    }

    public double getPaperHeight()
    {
        return pageHandle == null ? -1 : pageHandle.getPaperHeight() / 20.0;
    }

    public int getCopies()
    {
        return copies;
    }

    public void setCopies(int copies)
    {
        this.copies = copies;
    }

    public boolean isPrintDialogUsed()
    {
        return printDialogUsed;
    }

    public void setPrintDialogUsed(boolean used)
    {
        this.printDialogUsed = used;
    }

    public int getFirstPage()
    {
        return firstPage;
    }

    public void setFirstPage(int page)
    {
        this.firstPage = page;
    }

    public int getLastPage()
    {
        return lastPage;
    }

    public void setLastPage(int page)
    {
        this.lastPage = page;
    }

    public int countPages(LayoutUtil canvas)
    {
        return 1;
    }

    /**
     * Paints the chart inside the margins of the page, keeping its proportions unless the page
     * setup fits it to the page.
     */
    public void printPage(LayoutUtil canvas, int page)
    {
        int left = canvas.scaleX((int) Math.max(0, leftMargin));
        int top = canvas.scaleY((int) Math.max(0, topMargin));
        int w = canvas.getWidth() - left - canvas.scaleX((int) Math.max(0, rightMargin));
        int h = canvas.getHeight() - top - canvas.scaleY((int) Math.max(0, bottomMargin));
        if (w <= 0 || h <= 0)
            return;
        boolean fit = pageHandle == null || pageHandle.getSettings().isFitToPage();
        if (!fit && width > 0 && height > 0)
        {
            double scale = Math.min(1.0, Math.min(w / (double) width, h / (double) height));
            int cw = (int) (width * scale), ch = (int) (height * scale);
            left += (w - cw) / 2;
            top += (h - ch) / 2;
            w = cw;
            h = ch;
        }
        beginUpdate();
        try
        {
            new ChartPainter(book, settings).paint(canvas, left, top, w, h);
        }
        finally
        {
            endUpdate();
        }
    }

    public void setError(Throwable error)
    {
        this.error = error;
    }

    public Throwable getError()
    {
        return error;
    }
}
