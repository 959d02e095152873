package com.selnotia.shape;

import com.selnotia.biff.CopyContext;
import com.selnotia.core.Source;
import com.selnotia.util.Copyable;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The shapes of one sheet, in drawing order, with the manager that runs their edits and the ids
 * new shapes get.
 */
public class ShapeSheet extends ShapeBase implements com.selnotia.drawing.ShapeView
{
    /**
     * Hands out shape ids, one after another.
     */
    public static class IdSource
    {
        private int next = 1;

        public int nextId()
        {
            return next++;
        }

        void seen(int id)
        {
            if (id >= next)
                next = id + 1;
        }
    }

    public final ShapeView view;
    private final ShapeManager manager = new ShapeManager(this);
    private final IdSource idSource = new IdSource();
    private Attributes defaultAttributes = new Attributes();
    private final ArrayList<Shape> children = new ArrayList<Shape>();
    private final ArrayList<Runnable> changeListeners = new ArrayList<Runnable>();
    private final ReentrantLock lock = new ReentrantLock();

    public ShapeSheet(ShapeView view)
    {
        this.view = view;
    }

    private Object sheetKey;

    /** The key the sheet of these shapes is found by (the sheet model looks itself up by it). */
    public Object getSheet()
    {
        return sheetKey;
    }

    public void setSheet(Object sheetKey)
    {
        this.sheetKey = sheetKey;
    }

    protected ShapeSheet(ShapeSheet source, CopyContext context)
    {
        super(source, context);
        this.view = source.view;
    }

    @Override
    protected Copyable newCopy(CopyContext context)
    {
        return new ShapeSheet(this, context);
    }

    @Override
    protected void copyState(Source source, CopyContext context)
    {
        super.copyState(source, context);
        ShapeSheet other = (ShapeSheet) source;
        defaultAttributes = other.defaultAttributes;
        children.clear();
        for (Shape s : other.children)
        {
            Shape copy = (Shape) context.getReferenceMapper().getMapped(s);
            children.add(copy != null ? copy : s);
        }
    }

    public ShapeManager getManager()
    {
        return manager;
    }

    public IdSource getIdSource()
    {
        return idSource;
    }

    public Attributes getDefaultAttributes()
    {
        return defaultAttributes;
    }

    public void lock()
    {
        lock.lock();
    }

    public void unlock()
    {
        lock.unlock();
    }

    /** The shapes of the sheet as forms: items counts them and gives each in drawing order. */
    public class Forms
    {
        public final Forms items = this;

        public int count()
        {
            return children.size();
        }

        public Object itemAt(int index)
        {
            return children.get(index);
        }
    }

    public Forms getForms()
    {
        return new Forms();
    }

    public int getChildCount()
    {
        return children.size();
    }

    public Shape getChild(int index)
    {
        return children.get(index);
    }

    public int indexOf(Shape shape)
    {
        return children.indexOf(shape);
    }

    private com.selnotia.drawing.DrawingHost host;

    /** The sheet that numbers and lists the shapes joining these (none for shapes of no sheet). */
    public void setHost(com.selnotia.drawing.DrawingHost host)
    {
        this.host = host;
    }

    public void addChild(Shape shape)
    {
        idSource.seen(shape.getId());
        children.add(shape);
        if (host != null)
        {
            if (shape.lineStyle == null || shape.lineStyle.id == 0)
                host.assignId(shape);
            host.register(shape);
        }
        fireChanged();
    }

    public void removeChild(Shape shape)
    {
        if (children.remove(shape))
        {
            if (host != null)
                host.unregister(shape);
            fireChanged();
        }
    }

    /**
     * Takes a shape's change into the sheet: the shape's references are refreshed.
     */
    public void refreshShape(Shape shape)
    {
        shape.notifyChanged();
    }

    public void addChangeListener(Runnable listener)
    {
        changeListeners.add(listener);
    }

    public void removeChangeListener(Runnable listener)
    {
        changeListeners.remove(listener);
    }

    public void fireChanged()
    {
        touch();
        for (Runnable l : new ArrayList<Runnable>(changeListeners))
            l.run();
    }
}
