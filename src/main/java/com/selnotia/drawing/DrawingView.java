package com.selnotia.drawing;

import com.selnotia.chart.HandleHost;
import com.selnotia.chart.HandleTracker;
import com.selnotia.view.ViewWrapper;

/**
 * The view of a chart in a sheet view (WorkSheetView): a widget over the chart's view
 * (HandleHost) whose selection is a DrawingRenderer. It knows the sheet view it is shown in, the
 * index of the chart among the objects of the book, whether it is selected or being edited, and
 * the handler of its mouse input.
 */
public class DrawingView extends ViewWrapper
{
    private final SheetStyles styles;
    private final DrawingContainer context;
    private final HandleHost host;
    private SheetDrawingHost sheetHost;
    private DrawingHandler handler;
    private int currentIndex;
    private boolean selected;

    public DrawingView(SheetStyles styles, DrawingContainer context)
    {
        super(styles, null);
        this.styles = styles;
        this.context = context;
        this.host = new HandleHost(styles, null)
        {
            @Override
            protected HandleTracker createTracker()
            {
                return new DrawingRenderer(this);
            }
        };
    }

    public SheetStyles getStyles()
    {
        return styles;
    }

    public DrawingContainer getContext()
    {
        return context;
    }

    public HandleHost getHandleHost()
    {
        return host;
    }

    public DrawingRenderer getRenderer()
    {
        return (DrawingRenderer) host.getHandleTracker();
    }

    public SheetDrawingHost getHost()
    {
        return sheetHost;
    }

    public void setHost(SheetDrawingHost sheetHost)
    {
        this.sheetHost = sheetHost;
    }

    public DrawingHandler getHandler()
    {
        return handler;
    }

    public void setHandler(DrawingHandler handler)
    {
        this.handler = handler;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /**
     * The index of the object of the book the view shows; a change paints the chart again.
     */
    public void setCurrentIndex(int index)
    {
        if (currentIndex != index)
        {
            currentIndex = index;
            host.invalidate();
        }
    }

    public boolean isSelected()
    {
        return selected;
    }

    /**
     * Selects the chart: its handles are shown.
     */
    public void select()
    {
        selected = true;
        getRenderer().setDirty(true);
    }

    /**
     * True while an item of the chart is being edited (the view's edit mode).
     */
    public boolean isEditing()
    {
        return host.getMode() == 1;
    }
}
