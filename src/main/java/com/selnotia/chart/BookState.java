package com.selnotia.chart;

import com.selnotia.drawing.AxisGroup;
import com.selnotia.drawing.Chart;
import com.selnotia.drawing.ChartAxis;
import com.selnotia.drawing.ChartGroup;
import com.selnotia.drawing.PlotArea;
import com.selnotia.drawing.SeriesData;
import com.selnotia.graphics.Palette;
import com.selnotia.graphics.BookContext;
import com.selnotia.util.ArrayUtil;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.FormatWriter;
import com.selnotia.util.LocaleInfo;
import com.selnotia.util.MatrixCell;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The state of a chart as the chart engine keeps it. Its model is a DrawingML chart (chart type,
 * axes, series formats, title, legend); its data is a small sheet of cells, one row for each
 * series (a SheetItem names it) and one column for each category, with the category labels
 * beside. The facade (SheetFacade) reaches its parts by index, the view (HandleHost) paints it,
 * and every access is made between lock and unlock.
 */
public class BookState
{
    /** The update flag of a change to a drawing of the chart. */
    public static final int UPDATE_DRAWING = 0x200;
    /** The update flag of a change to the chart's data. */
    public static final int UPDATE_DATA = 0x400;

    private final ReentrantLock lock = new ReentrantLock();
    private final Chart chart;
    private final CacheOwner cacheOwner;
    private final Palette palette;
    private BookContext workbook;
    private ViewContext viewContext;
    private boolean ready;
    private TextData title = new TextData();
    private final TextData defaultText = new TextData();
    private short builtIn;
    private boolean calcIterative;
    private boolean calcIgnoreUnchangedRanges;
    private String pivotSource;
    private final Caption caption = new Caption();
    private final BookSettings bookSettings = new BookSettings(this);
    private final SheetSettings sheetSettings = new SheetSettings();
    private final PlotView plotView = new PlotView();
    private final HashMap<Long, Drawing> drawings = new HashMap<Long, Drawing>();
    private final ArrayList<SheetItem> items = new ArrayList<SheetItem>();
    private final ArrayList<ArrayList<CellEntry>> cells = new ArrayList<ArrayList<CellEntry>>();
    private final ArrayList<ArrayList<CellObject>> points = new ArrayList<ArrayList<CellObject>>();
    private final ArrayList<String> categories = new ArrayList<String>();
    private final ArrayList<BookListener> listeners = new ArrayList<BookListener>();
    /** The book's own options, the root of every part's options chain. */
    final Options owner;

    /**
     * A chart of its own: a new model, cache owner and palette.
     */
    public BookState()
    {
        this(new Chart(), new CacheOwner(), null);
    }

    public BookState(Chart chart, CacheOwner cacheOwner, Palette palette)
    {
        this.chart = chart;
        this.cacheOwner = cacheOwner != null ? cacheOwner : new CacheOwner();
        if (palette == null)
        {
            palette = new Palette();
            palette.initDefaults();
        }
        this.palette = palette;
        this.owner = new BookOptions(this);
    }

    // ---- locking and readiness

    public void lock()
    {
        lock.lock();
    }

    public void unlock()
    {
        lock.unlock();
    }

    public boolean isReady()
    {
        return ready;
    }

    public void setReady(boolean ready)
    {
        this.ready = ready;
    }

    public ViewContext getViewContext()
    {
        return viewContext;
    }

    public void setViewContext(ViewContext viewContext)
    {
        this.viewContext = viewContext;
    }

    public void addBookListener(BookListener listener)
    {
        listeners.add(listener);
    }

    public void removeBookListener(BookListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Tells the listeners and the view that the chart changed (UPDATE_DATA, UPDATE_DRAWING, or
     * other flags of the parts).
     */
    public void update(int flags)
    {
        plotView.setUpToDate(false);
        BookEvent e = new BookEvent(this, 0, -1, -1);
        for (BookListener l : new ArrayList<BookListener>(listeners))
        {
            if ((flags & UPDATE_DATA) != 0)
                l.rangeChanged(e);
            else
                l.objectChanged(e);
        }
        if (viewContext != null)
            viewContext.refresh();
    }

    /**
     * The data changed: the view lays the chart out again.
     */
    void recalc()
    {
        update(UPDATE_DATA);
    }

    // ---- what the chart belongs to

    public Chart getChart()
    {
        return chart;
    }

    public CacheOwner getOwner()
    {
        return cacheOwner;
    }

    public CacheOwner getGraphicsSource()
    {
        return cacheOwner;
    }

    public Palette getPalette()
    {
        return palette;
    }

    /**
     * The book the chart belongs to, whose drawing group holds its pictures.
     */
    public BookContext getWorkbook()
    {
        return workbook;
    }

    public void setWorkbook(BookContext workbook)
    {
        this.workbook = workbook;
    }

    PlotView getPlotView()
    {
        return plotView;
    }

    /**
     * Charts of several series are allowed.
     */
    boolean supportsMultiple()
    {
        return true;
    }

    public boolean isEmpty()
    {
        return items.isEmpty();
    }

    /**
     * A chart whose view is read-only is protected: its items can't be moved.
     */
    public boolean isProtected()
    {
        return viewContext != null && viewContext.isReadOnly();
    }

    public boolean isEditingAllowed()
    {
        return viewContext == null || !viewContext.isReadOnly();
    }

    // ---- book level values

    public TextData getTitle()
    {
        return title;
    }

    public void setTitle(TextData title)
    {
        this.title = title == null ? new TextData() : title;
        chart.getTitle().setText(this.title.asText());
        chart.getTitle().setVisible(!this.title.isEmpty());
        update(UPDATE_DRAWING);
    }

    public TextData getDefaultText()
    {
        return defaultText;
    }

    public Caption getCaption()
    {
        return caption;
    }

    /**
     * The built-in chart type (one of ChartShape's chart type codes).
     */
    public short getBuiltIn()
    {
        return builtIn;
    }

    public void setBuiltIn(short builtIn, boolean apply, boolean relayout)
    {
        this.builtIn = builtIn;
        if (apply)
            setChartType(builtIn, true, relayout);
    }

    public boolean isCalcIterative()
    {
        return calcIterative;
    }

    public void setCalcIterative(boolean calcIterative)
    {
        this.calcIterative = calcIterative;
    }

    public boolean isCalcIgnoreUnchangedRanges()
    {
        return calcIgnoreUnchangedRanges;
    }

    public void setCalcIgnoreUnchangedRanges(boolean ignore)
    {
        this.calcIgnoreUnchangedRanges = ignore;
    }

    public BookSettings getBookSettings()
    {
        return bookSettings;
    }

    public SheetSettings getSheetSettings()
    {
        return sheetSettings;
    }

    // ---- the drawings, series, points and cells by index

    public Drawing getDrawing(short type, int index) throws XlsException
    {
        if (!Util.isValidType(type) || index < 0)
            ArrayUtil.throwBadArgument();
        Long key = Long.valueOf(((long) type << 32) | index);
        Drawing d = drawings.get(key);
        if (d == null)
            drawings.put(key, d = new Drawing(this, type, index));
        return d;
    }

    int getDrawingCount(short type)
    {
        int n = 0;
        for (Drawing d : drawings.values())
            if (d.getType() == type)
                n++;
        return n;
    }

    public int getSeriesCount()
    {
        return items.size();
    }

    /**
     * Sets the number of series; rows beyond it are dropped.
     */
    public void setSeriesCount(int count)
    {
        while (items.size() < count)
            items.add(new SheetItem());
        while (items.size() > count)
            items.remove(items.size() - 1);
        while (cells.size() > count)
            cells.remove(cells.size() - 1);
        while (points.size() > count)
            points.remove(points.size() - 1);
    }

    /** Takes series index out of the data and out of the chart's plot. */
    public void removeSeries(int index) throws XlsException
    {
        if (index < 0 || index >= items.size())
            ArrayUtil.throwBadArgument();
        items.remove(index);
        if (index < cells.size())
            cells.remove(index);
        if (index < points.size())
            points.remove(index);
        PlotArea plot = chart.getPlotArea();
        if (index < plot.getSeriesCount())
            plot.removeSeries(index);
        update(UPDATE_DATA);
    }

    public SheetItem getSheetItem(int index) throws XlsException
    {
        if (index < 0 || index >= items.size())
            ArrayUtil.throwBadArgument();
        return items.get(index);
    }

    public CellEntry getCellEntry(int row, int col) throws XlsException
    {
        return cellAt(cells, row, col, true);
    }

    public CellObject getCellObject(int row, int col) throws XlsException
    {
        return cellAt(points, row, col, false);
    }

    private <T> T cellAt(ArrayList<ArrayList<T>> grid, int row, int col, boolean entry) throws XlsException
    {
        if (row < 0 || col < 0 || row >= items.size())
            ArrayUtil.throwBadArgument();
        while (grid.size() <= row)
            grid.add(new ArrayList<T>());
        ArrayList<T> line = grid.get(row);
        while (line.size() <= col)
            line.add((T) (entry ? new CellEntry() : new CellObject()));
        if (items.get(row).getCount() <= col)
            items.get(row).setCount(col + 1);
        return line.get(col);
    }

    /**
     * The number of values in the longest series.
     */
    public int getPointCount()
    {
        int n = categories.size();
        for (SheetItem item : items)
            n = Math.max(n, item.getCount());
        return n;
    }

    /**
     * The value of point col of series row; null when it has none.
     */
    public MatrixCell getValue(int row, int col)
    {
        if (row < 0 || row >= cells.size() || col < 0 || col >= cells.get(row).size())
            return null;
        return cells.get(row).get(col).getCell();
    }

    public String getCategory(int col)
    {
        return col < categories.size() && categories.get(col) != null ? categories.get(col) : Integer.toString(col + 1);
    }

    public void setCategories(String[] labels)
    {
        categories.clear();
        for (int i = 0; i < labels.length; i++)
            categories.add(labels[i]);
    }

    /**
     * Takes over the data of another chart: its title, type, series names, values and
     * categories.
     */
    public void copyData(BookState other)
    {
        title = new TextData(other.title.asText());
        builtIn = other.builtIn;
        setSeriesCount(other.getSeriesCount());
        for (int s = 0; s < other.getSeriesCount(); s++)
        {
            items.get(s).setName(new TextData(other.items.get(s).getName().asText()));
            for (int part = 0; part < 4; part++)
                items.get(s).setFormula(part, other.items.get(s).getFormula(part));
            int count = other.items.get(s).getCount();
            items.get(s).setCount(count);
            if (s < cells.size())
                cells.get(s).clear();
            if (s < points.size())
                while (points.get(s).size() > count)
                    points.get(s).remove(points.get(s).size() - 1);
            for (int p = 0; p < other.items.get(s).getCount(); p++)
            {
                MatrixCell value = other.getValue(s, p);
                if (value != null)
                    getCellEntry(s, p).getCell().assign(value);
            }
        }
        categories.clear();
        categories.addAll(other.categories);
        update(UPDATE_DATA);
    }

    // ---- the chart's model

    /**
     * The format of series index (its smoothing, error bars and chart group).
     */
    public SeriesData getSeries(int index) throws XlsException
    {
        PlotArea plot = chart.getPlotArea();
        if (index < 0)
            ArrayUtil.throwBadArgument();
        if (plot.getAxisGroup(0).getChartGroupCount() == 0)
            plot.applyKind(chart.getChartKind());
        while (plot.getSeriesCount() <= index)
        {
            SeriesData s = plot.newSeries();
            plot.getAxisGroup(0).getChartGroup(0).addSeries(s);
        }
        return plot.getSeries(index);
    }

    /**
     * The axis of type (0 category, 1 value, 2 series) of axis group index (0 primary).
     */
    public ChartAxis getAxis(short type, int index) throws XlsException
    {
        if (index < 0 || index > 1 || type < 0 || type > 2)
            ArrayUtil.throwBadArgument();
        AxisGroup group = chart.getPlotArea().getAxisGroup(index);
        return type == 0 ? group.getCategoryAxis() : type == 1 ? group.getValueAxis() : group.getSeriesAxis();
    }

    /**
     * The chart type of the whole chart (ChartShape's codes: 0 column to 13 surface).
     */
    public short getChartType()
    {
        return chart.getChartKind();
    }

    public void setChartType(short type, boolean apply, boolean relayout) throws XlsException
    {
        if (type < 0 || type > 13)
            ArrayUtil.throwBadArgument();
        chart.applyChartKind(type, apply, relayout);
        builtIn = type;
        update(UPDATE_DRAWING);
    }

    public String getPivotSource()
    {
        return pivotSource;
    }

    public void setPivotSource(String range)
    {
        this.pivotSource = range;
        chart.setPivotSource(range);
    }

    /** The chart's data comes from the pivot table. */
    public void setPivotSource(com.selnotia.pivot.PivotHandle pivot)
    {
        chart.setPivotSource(pivot);
        update(UPDATE_DATA);
    }

    // ---- formats of values

    /**
     * The format a chart's values are written with when their cells give none: General.
     */
    short getDefaultFormat()
    {
        return 0;
    }

    /**
     * Writes cell into out with format (the cell's own when null).
     */
    public LocaleInfo formatValue(MatrixCell cell, FormatWriter format, LocaleInfo out)
    {
        if (cell == null)
            return out;
        FormatWriter f = format != null ? format : cell.getWriter();
        if (f == null)
            f = cacheOwner.getFormats().formatAt(getDefaultFormat());
        f.format(cacheOwner, cell, out);
        return out;
    }

    public LocaleInfo formatCell(MatrixCell cell, FormatWriter format, LocaleInfo out)
    {
        return formatValue(cell, format, out);
    }

    /**
     * A fresh buffer to write a value into.
     */
    public LocaleInfo getLocale()
    {
        return new LocaleInfo();
    }

    public static FormatWriter createFormat(String code, CacheOwner owner)
    {
        FormatWriter f = new FormatWriter();
        f.applyPattern(owner, new TextBuffer(code), null, null);
        return f;
    }

    /**
     * Gives target the code of source (General when there is none).
     */
    public static void applyFormat(FormatWriter target, CacheOwner owner, FormatWriter source)
    {
        if (source == null)
            target.clear();
        else
            target.applyPattern(owner, new TextBuffer(source.toString()), null, null);
    }

    /**
     * The whole units a margin of length (a fraction of a unit) takes.
     */
    public static double toUnits(double length)
    {
        return Math.ceil(length);
    }
}
