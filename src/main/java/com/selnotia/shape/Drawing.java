package com.selnotia.shape;

import com.selnotia.drawing.DrawingListener;

/**
 * The shapes a sheet view shows over a chart, with the model that handles their input. Its
 * listener is told each time the shapes change or the drawing is refreshed.
 */
public class Drawing extends ShapeSheet
{
    private final ShapeModel model;
    private DrawingListener listener;
    private final Runnable relay = new Runnable()
    {
        public void run()
        {
            if (listener != null)
                listener.drawingChanged();
        }
    };

    public Drawing(ShapeView view, ShapeModel model)
    {
        super(view);
        this.model = model;
        addChangeListener(relay);
    }

    public ShapeModel getModel()
    {
        return model;
    }

    public DrawingListener getListener()
    {
        return listener;
    }

    public void setListener(DrawingListener listener)
    {
        this.listener = listener;
    }

    /** Tells the listener the drawing is to be drawn again. */
    public void refresh()
    {
        fireChanged();
    }
}
