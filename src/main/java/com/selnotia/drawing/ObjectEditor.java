package com.selnotia.drawing;

import com.selnotia.graphics.Point;
import com.selnotia.graphics.Session;
import com.selnotia.shape.ObjectSelection;
import com.selnotia.shape.Shape;
import com.selnotia.shape.ShapeHandler;
import com.selnotia.shape.ShapeRect;
import com.selnotia.shape.ShapeSnapshot;
import com.selnotia.view.PaintElement;
import com.selnotia.view.ViewWrapper;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;

/**
 * The editor of one drawing object in a sheet view (a chart, a form control): it is attached to
 * the object's shape, knows the rectangle the shape covers on the view and the rotation it is drawn
 * with, says whether a point of the view falls on the shape and which cursor it shows there, and
 * follows the updates of the shape. The view it stands in gives it its pane (the document shown,
 * with its current object and selection) and its layer (the chart wrapper of the object).
 */
public class ObjectEditor implements ShapeHandler
{
    /** The key lookup answers the chart's formatter under. */
    protected static final Object formatterKey = new Object();

    /** The key lookup answers the edited shape under. */
    public static final Object MODEL_KEY = new Object();

    /** The cursor shown over the object: the move cursor, as java.awt.Cursor numbers it. */
    public static final short MOVE_CURSOR = (short) java.awt.Cursor.MOVE_CURSOR;

    /** The document a pane of the view shows: its current object and the objects selected. */
    public interface Document
    {
        int getCurrentIndex();

        ObjectSelection getSelection();
    }

    /** The pane of the view an editor stands in, with the document it shows. */
    public static class Pane
    {
        public final Document document;

        public Pane(Document document)
        {
            this.document = document;
        }
    }

    /** The layer of the view an editor draws in, with the wrapper of the chart it shows. */
    public static class Layer
    {
        private final DrawingWrapper wrapper;

        public Layer(DrawingWrapper wrapper)
        {
            this.wrapper = wrapper;
        }

        public DrawingWrapper getWrapper()
        {
            return wrapper;
        }
    }

    /**
     * The part of the object's rectangle a point must fall in, in coordinates relative to the
     * rectangle's top left corner. A drawing object takes its whole rectangle, so a precise test
     * and a rough one agree.
     */
    public class HitArea
    {
        public boolean contains(int x, int y, boolean precise)
        {
            Session b = getBounds();
            return x >= 0 && y >= 0 && x < b.width() && y < b.height();
        }
    }

    /** The context the object's chart is drawn in. */
    protected DrawingContainer viewContext;
    /** The view built for the object (for a chart, its DrawingView). */
    protected ViewWrapper viewObject;
    /** The widget that shows the object on the view, such as a drop button. */
    protected ViewWrapper view;

    private Shape model;
    private EventSet events;
    private Transformer transformer;
    private final Session bounds = new Session();
    private final Session viewBounds = new Session();
    private final HitArea hitArea = new HitArea();
    private Pane pane;
    private Layer layer;

    /**
     * Attaches the editor to the shape; unless events are ignored it joins the event set. The
     * transformer places the shape on the view.
     */
    public void attach(Shape component, boolean ignoreEvents, EventSet eventSet, Transformer transformer)
    {
        this.model = component;
        this.transformer = transformer;
        this.events = ignoreEvents ? null : eventSet;
        if (events != null)
            events.add(this);
        refreshDrawing();
    }

    /** Leaves the event set and lets go of the shape. */
    public void detach()
    {
        if (events != null)
            events.remove(this);
        events = null;
        model = null;
    }

    public void release()
    {
        detach();
        if (viewObject != null)
            viewObject.dispose();
        viewObject = null;
    }

    /** The shape edited, null while the editor is not attached. */
    public Object getModel()
    {
        return model;
    }

    /** The object edited, as the editor's subclasses take it. */
    public Object getEditor()
    {
        return model;
    }

    public Pane getPane()
    {
        return pane;
    }

    public void setPane(Pane pane)
    {
        this.pane = pane;
    }

    public Layer getLayer()
    {
        return layer;
    }

    public void setLayer(Layer layer)
    {
        this.layer = layer;
    }

    /** The rectangle the object covers on the view, in pixels. */
    public Session getBounds()
    {
        return bounds;
    }

    /** The rectangle the object covers on the view, as getBounds. */
    public Session getSession()
    {
        return bounds;
    }

    /** The rectangle of the view the object is shown in, its origin where the object's drawing starts. */
    public Session getViewBounds()
    {
        return viewBounds;
    }

    public HitArea getHitArea()
    {
        return hitArea;
    }

    /** How the object is drawn on the view: turned by its angle about the centre of its rectangle. */
    public AffineTransform getTransform()
    {
        int angle = model != null ? model.getAngle() : 0;
        if (angle == 0)
            return new AffineTransform();
        // Angles are stored in 1/65536 of a degree.
        double radians = Math.toRadians(angle / 65536.0);
        return AffineTransform.getRotateInstance(radians, (bounds.left + bounds.right) / 2.0,
                (bounds.top + bounds.bottom) / 2.0);
    }

    /** The point of the object's own (unturned) coordinates a point of the view falls on. */
    public Point toModelPoint(int x, int y)
    {
        try
        {
            Point2D p = getTransform().inverseTransform(new Point2D.Double(x, y), null);
            return new Point((int) Math.round(p.getX()), (int) Math.round(p.getY()));
        }
        catch (NoninvertibleTransformException e)
        {
            return new Point(x, y);
        }
    }

    public boolean containsPoint(int x, int y)
    {
        if (!getTransform().isIdentity())
        {
            Point p = toModelPoint(x, y);
            x = p.x;
            y = p.y;
        }
        return bounds.contains(x, y) && hitArea.contains(x - bounds.left, y - bounds.top, true);
    }

    /** True while the object is shown: attached to a shape that is not hidden. */
    public boolean isDrawn()
    {
        return model != null && !model.isHidden();
    }

    /** The widget that shows the object. */
    public ViewWrapper getGeometry()
    {
        return view;
    }

    /** What paints the object: its widget when that paints itself, else nothing. */
    public PaintElement getPaint()
    {
        return view instanceof PaintElement ? (PaintElement) view : null;
    }

    /** Places the object on the view again, as the transformer maps its shape now. */
    public void refreshDrawing()
    {
        if (model != null && transformer != null)
        {
            Session r = transformer.toView(model);
            if (r != null)
                bounds.copyFrom(r);
        }
    }

    /** True when the shape may not be changed (no shape, or its sheet does not allow it). */
    public boolean isReadOnly()
    {
        return model == null || !model.canEdit();
    }

    public boolean isEditLocked()
    {
        return isReadOnly();
    }

    /** The move cursor over the object, unless it is locked; 0 (the default cursor) elsewhere. */
    public short getCursorAt(int x, int y)
    {
        return containsPoint(x, y) && !isEditLocked() ? MOVE_CURSOR : 0;
    }

    /**
     * Follows an update of a shape: when it is the edited one, the editor takes the rectangle the
     * view now gives it.
     */
    public void onShapeUpdated(Shape shape, boolean isRecalc, ShapeSnapshot old, ShapeRect rect)
    {
        if (shape != model)
            return;
        if (rect != null && !rect.isStale())
            bounds.copyFrom(rect.getBounds());
        else
            refreshDrawing();
    }

    /** Follows a change of the current object of the view: the object is placed again. */
    public void updateIndex()
    {
        refreshDrawing();
    }

    /** What the editor knows under a key: the edited shape under MODEL_KEY; null for other keys. */
    public Object lookup(Object key)
    {
        return key == MODEL_KEY ? model : null;
    }
}
