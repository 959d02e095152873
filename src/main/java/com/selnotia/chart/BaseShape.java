package com.selnotia.chart;

import com.selnotia.draw.Dimensions;
import com.selnotia.draw.LayoutUtil;
import com.selnotia.draw.RegionSet;

import java.awt.FontMetrics;
import java.awt.Graphics2D;

/**
 * An item of a chart that is laid out in its frame and can be selected and moved with the mouse
 * (a title, a label): its position (left, top), its size (x wide, extentY high) and its bounds.
 * Subclasses say which label it shows and how it is laid out.
 */
public abstract class BaseShape implements Selectable
{
    /** The inner margin around the text, in pixels. */
    private static final int PADDING = 4;

    protected final Frame2 frame;
    public int left;
    public int top;
    public int x;
    public int extentY;
    public final Dimensions bounds = new Dimensions();

    BaseShape(Frame2 frame)
    {
        this.frame = frame;
    }

    abstract TextLabel getLabel();

    abstract void track(LayoutUtil layout, HandleTracker tracker);

    abstract void layout(LayoutUtil layout);

    protected abstract MoveEvent newEvent();

    public abstract void move(MoveEvent event);

    public abstract void drop(MoveEvent event);

    public abstract boolean isMovable();

    public abstract short getObjectKind();

    public abstract String getTitle();

    /**
     * Sets the size of the item and, unless it is hidden, the bounds it is placed in.
     */
    void place(LayoutUtil layout, int width, int height, Dimensions target, boolean keepSize, boolean hidden)
    {
        if (!keepSize)
        {
            x = width;
            extentY = height;
        }
        if (hidden)
        {
            target.width = 0;
            target.height = 0;
        }
        else
        {
            target.width = x;
            target.height = extentY;
        }
    }

    /**
     * Sizes the item to its text in the layout's font.
     */
    void autoSize(LayoutUtil layout)
    {
        String text = getLabel().getText();
        Graphics2D g = layout == null ? null : layout.getGraphics();
        if (g == null || text == null)
            return;
        FontMetrics fm = g.getFontMetrics();
        x = fm.stringWidth(text) + 2 * PADDING;
        extentY = fm.getHeight() + 2 * PADDING;
    }

    void beginLayout(LayoutUtil layout)
    {
        autoSize(layout);
    }

    /**
     * Ends a measuring pass: the item keeps its position but the view is laid out again.
     */
    void endLayout(LayoutUtil layout)
    {
        frame.host.invalidate();
    }

    void acceptTracker(HandleTracker tracker)
    {
        tracker.tryAccept(this);
    }

    // Selectable

    public HitResult hitTest(MouseDragHandler handler)
    {
        return new MoveTool();
    }

    public void setCoords(int[] coords)
    {
        coords[0] = getObjectKind();
        coords[1] = -1;
    }

    public void addRegions(RegionSet regions)
    {
        regions.add(left, top, left + x, top + extentY);
    }

    public Object getValue()
    {
        return getLabel();
    }

    public String getText()
    {
        return getLabel().getText();
    }

    public short getKind()
    {
        return getObjectKind();
    }

    public boolean isPair()
    {
        return false;
    }

    public boolean hasRegions()
    {
        return x > 0 && extentY > 0;
    }

    /**
     * Moves the item with the mouse: each point is a move from the start, the release drops it.
     */
    private class MoveTool implements HitResult
    {
        private int startX;
        private int startY;
        private MoveEvent event;

        public void begin(int x, int y)
        {
            startX = x;
            startY = y;
        }

        public void dragTo(int x, int y)
        {
            MoveEvent e = newEvent();
            e.setDelta(x - startX, y - startY);
            move(e);
            startX = x;
            startY = y;
            event = e;
        }

        public void finish()
        {
            drop(event != null ? event : newEvent());
        }

        public int getHandleIndex()
        {
            return 0;
        }

        public String getToolTipText()
        {
            return getTitle();
        }
    }
}
