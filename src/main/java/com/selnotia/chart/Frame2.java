package com.selnotia.chart;

import com.selnotia.draw.CellOffset;
import com.selnotia.draw.Dimensions;
import com.selnotia.draw.LayoutUtil;
import com.selnotia.draw.Rect;

import java.util.ArrayList;

/**
 * The frame of a chart as its view lays it out: its bounds in pixels (x wide and height high,
 * from originY down), the items that can be selected in it, and the unit items move in (the
 * frame's size per 4000 grid steps).
 */
public class Frame2
{
    final HandleHost host;
    public int x;
    public int originY;
    public int height;
    public boolean active = true;
    private final Rect bounds = new Rect();
    private final Rect measure = new Rect();
    private final CellOffset unit = new CellOffset();
    private boolean unitInUse;
    private final TextLabel titleLabel;
    private final ArrayList<BaseShape> items = new ArrayList<BaseShape>();

    Frame2(HandleHost host)
    {
        this.host = host;
        this.titleLabel = new TextLabel(host.getBook());
        items.add(new ShapeObject(this));
    }

    /**
     * Sets the frame to the pixels the chart is painted in.
     */
    void setBounds(int left, int top, int width, int height)
    {
        bounds.setBounds(left, top, width, height);
        this.x = width;
        this.originY = top;
        this.height = height;
    }

    public Rect getBounds()
    {
        measure.copyFrom(bounds);
        return measure;
    }

    /**
     * Scales a size given at 100% to the view's zoom.
     */
    void measure(Dimensions dim)
    {
        int zoom = host.getZoom();
        dim.width = dim.width * zoom / 100;
        dim.height = dim.height * zoom / 100;
    }

    /**
     * Ends a measuring pass begun with getBounds: the measured rectangle goes back to the frame.
     */
    void endMeasure()
    {
        measure.copyFrom(bounds);
    }

    public TextLabel getTitleLabel()
    {
        return titleLabel;
    }

    /**
     * The unit to fill with fillUnit; give it back with release.
     */
    CellOffset getUnit()
    {
        unitInUse = true;
        return unit;
    }

    void fillUnit(CellOffset target)
    {
        target.set(Math.max(1, x), Math.max(1, height));
    }

    void release()
    {
        unitInUse = false;
    }

    boolean isUnitInUse()
    {
        return unitInUse;
    }

    boolean isHandled(BaseShape shape)
    {
        return items.contains(shape);
    }

    String getString(int id)
    {
        return ChartMessages.get().lookup(id);
    }

    BookState getSheet()
    {
        return host.getBook();
    }

    /**
     * Lays the items out (with a layout) or offers them to the tracker's search (without one).
     */
    void handle(LayoutUtil layout, HandleTracker tracker)
    {
        for (BaseShape item : items)
        {
            if (layout != null)
                item.layout(layout);
            item.track(layout, tracker);
        }
    }

    /**
     * The shown item whose box holds the point, or null.
     */
    BaseShape itemAt(int px, int py)
    {
        for (int i = items.size(); i-- > 0;)
        {
            BaseShape item = items.get(i);
            if (item.hasRegions() && px >= item.left && px < item.left + item.x && py >= item.top
                    && py < item.top + item.extentY)
                return item;
        }
        return null;
    }
}
