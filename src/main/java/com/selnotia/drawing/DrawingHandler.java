package com.selnotia.drawing;

import com.selnotia.chart.InputSource;
import com.selnotia.chart.MouseDragHandler;
import com.selnotia.ui.ViewHandler;

/**
 * The input handler of a chart's drawing view: the mouse selects and drags the items of the
 * chart (through the chart's MouseDragHandler), and a change of the drawing the view shows makes
 * the chart paint again.
 */
public class DrawingHandler extends ViewHandler
{
    private final DrawingView view;
    private final MouseDragHandler mouse;

    public DrawingHandler(DrawingView view)
    {
        super(view.getController());
        this.view = view;
        this.mouse = new MouseDragHandler(view.getHandleHost(), new InputSource(null, null));
    }

    public DrawingView getView()
    {
        return view;
    }

    public MouseDragHandler getMouseHandler()
    {
        return mouse;
    }

    /**
     * The listener that repaints the chart when drawing changes.
     */
    public DrawingListener createListener(Object drawing)
    {
        return new DrawingListener()
        {
            public void drawingChanged()
            {
                view.getHandleHost().invalidate();
            }
        };
    }

    /**
     * The view repaints through the chart; without a host component nothing else is asked.
     */
    @Override
    public void refresh()
    {
        view.getHandleHost().refresh();
        if (host != null)
            super.refresh();
    }

    /**
     * Ends the drag of a chart item, if one is going on.
     */
    @Override
    public void endTracking()
    {
        mouse.onRelease();
        if (host != null)
            super.endTracking();
    }
}
