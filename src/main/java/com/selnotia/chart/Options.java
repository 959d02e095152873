package com.selnotia.chart;

import com.selnotia.draw.GraphicsContext;
import com.selnotia.draw.RGBColor;
import com.selnotia.util.AbstractArray;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable;
import com.selnotia.util.Copyable2;
import com.selnotia.util.FormatWriter;
import com.selnotia.util.TextBuffer;

/**
 * The display options of a chart part: whether it is shown, whether its values take the number
 * format of their source cells or defaultFormat, the color of its text, and the cell its text
 * comes from. Options form a chain: a part's options fall back to their parent's, up to the
 * book's (BookOptions), which have none.
 */
public abstract class Options extends AbstractArray implements ChartElement
{
    protected final BookState context;
    protected final PlotView view;
    public boolean useCellFormat = true;
    public FormatWriter defaultFormat = new FormatWriter();
    private boolean visible = true;
    private RGBColor textColor;
    private CellEntry source;

    protected Options(BookState book)
    {
        this.context = book;
        this.view = book.getPlotView();
    }

    protected Options(Options src, CopyInfo copyInfo)
    {
        super(src, copyInfo);
        this.context = src.context;
        this.view = src.view;
    }

    @Override
    public Copyable newInstance(CopyInfo copyInfo)
    {
        return newCopy(copyInfo);
    }

    /**
     * Options are taken over by copyFrom into options that exist; they are not duplicated.
     */
    public Copyable2 newCopy(CopyInfo copyInfo)
    {
        return duplicate(copyInfo);
    }

    public Copyable2 duplicate(CopyInfo copyInfo)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void copy(Constraint source, CopyInfo copyInfo)
    {
        copyFrom(source, copyInfo);
    }

    public void copyFrom(Constraint source, CopyInfo copyInfo)
    {
        Options other = (Options) source;
        useCellFormat = other.useCellFormat;
        defaultFormat = (FormatWriter) other.defaultFormat.copyFor(copyInfo);
        visible = other.visible;
        textColor = other.textColor == null ? null : new RGBColor(other.textColor);
        this.source = other.source;
    }

    public void copySettings(Constraint source, CopyInfo copyInfo)
    {
        copyFrom(source, copyInfo);
    }

    public BookState getBookState()
    {
        return context;
    }

    Options getParent()
    {
        return this == context.owner ? null : context.owner;
    }

    public boolean hasParent()
    {
        return getParent() != null;
    }

    int getDepth()
    {
        Options parent = getParent();
        return parent == null ? 0 : parent.getDepth() + 1;
    }

    short getKind()
    {
        return (short) getDepth();
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public RGBColor getTextColor()
    {
        return textColor != null || getParent() == null ? textColor : getParent().getTextColor();
    }

    public void setTextColor(RGBColor color)
    {
        this.textColor = color;
    }

    public CellEntry getSource()
    {
        return source;
    }

    public void setSource(CellEntry source)
    {
        this.source = source;
    }

    MoveEvent createMoveEvent()
    {
        return new MoveEvent();
    }

    /**
     * The text style of the part: its parent's, with this part's options applied.
     */
    public GraphicsContext getGraphics()
    {
        return prepareGraphics(getParent().getGraphics());
    }

    GraphicsContext createGraphics(CacheOwner owner)
    {
        return GraphicsContext.create(owner, 200, false, false);
    }

    GraphicsContext prepareGraphics(GraphicsContext graphics)
    {
        if (textColor != null)
            graphics.setForeground(new RGBColor(textColor));
        if (!visible)
            graphics.disable();
        return graphics;
    }

    /**
     * Back to the defaults; the view is laid out again.
     */
    void reset()
    {
        useCellFormat = true;
        defaultFormat.clear();
        visible = true;
        textColor = null;
        view.setUpToDate(false);
    }

    // the options written to and read from a description: "cellformat;visible;color;format"

    void store(TextData description)
    {
        storeValues(description);
        storeExtras(description);
    }

    void storeValues(TextData description)
    {
        description.setText((useCellFormat ? "1" : "0") + ";" + (visible ? "1" : "0"));
    }

    void storeExtras(TextData description)
    {
        description.setText(description.asText() + ";" + (textColor == null ? "" : Integer.toString(textColor.getIndex()))
                + ";" + defaultFormat.toString());
    }

    void load(TextData description)
    {
        loadValues(description);
        loadExtras(description);
    }

    void loadValues(TextData description)
    {
        String[] parts = description.asText().split(";", 4);
        if (parts.length >= 2)
        {
            useCellFormat = "1".equals(parts[0]);
            visible = "1".equals(parts[1]);
        }
    }

    void loadExtras(TextData description)
    {
        String[] parts = description.asText().split(";", 4);
        if (parts.length == 4)
        {
            textColor = parts[2].length() == 0 ? null : new RGBColor(Integer.parseInt(parts[2]));
            defaultFormat.applyPattern(context.getOwner(), new TextBuffer(parts[3]), null, null);
        }
    }
}
