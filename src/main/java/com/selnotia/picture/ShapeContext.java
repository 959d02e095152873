package com.selnotia.picture;

import com.selnotia.device.PrintSurface;
import com.selnotia.graphics.Palette;

import java.util.ArrayList;

/**
 * The environment drawn objects are painted in: the model of their view, the palette their
 * colors come from, the device that makes transforms, and a pool of painters.
 */
public class ShapeContext
{
    /**
     * Loads the fill of an object into the painter that paints it.
     */
    public class StyleLoader
    {
        private final Pen pen = new Pen();

        public Pen loadStyle(DrawObject object, short part)
        {
            pen.load(ShapeContext.this, object);
            return pen;
        }
    }

    public final ShapeModel model;
    public final StyleLoader styleLoader = new StyleLoader();
    private final PrintSurface device = Painter.SCREEN;
    private final ObjectView view;
    private Palette palette = Painter.defaults.colorScheme.getPalette();
    private final ArrayList<Painter> painters = new ArrayList<Painter>();

    public ShapeContext(ShapeModel model, ObjectView view)
    {
        this.model = model;
        this.view = view;
    }

    public ObjectView getView()
    {
        return view;
    }

    public Palette getPalette()
    {
        return palette;
    }

    public void setPalette(Palette palette)
    {
        this.palette = palette;
    }

    public PrintSurface getMatrixFactory()
    {
        return device;
    }

    public Painter obtainPainter()
    {
        return painters.isEmpty() ? new Painter() : painters.remove(painters.size() - 1);
    }

    public void releasePainter(Painter painter)
    {
        painter.reset();
        painters.add(painter);
    }

    /**
     * Paints object in the box left, top, right, bottom of the painter's surface, as its node's
     * renderer draws it: its fill, its outline and its text within the label bounds.
     */
    public void paint(Painter painter, DrawObject object, int left, int top, int right, int bottom)
    {
        ShapeNode node = model.createNode(object);
        node.attach(object, true, this, null);
        node.setBounds(left, top, right, bottom);
        node.getRenderer().computeLabelBounds(painter, node);
        node.getRenderer().paint(painter, node);
    }
}
