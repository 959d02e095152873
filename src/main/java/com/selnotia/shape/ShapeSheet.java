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

    /** The sheet model of the shapes, the one getSheet gives; null when it is none. */
    private com.selnotia.sheet.SheetModel sheetModel()
    {
        Object key = getSheet();
        return key instanceof com.selnotia.sheet.SheetModel ? (com.selnotia.sheet.SheetModel) key : null;
    }

    /** The position of a column's line plus offset (1/1024 of its width), in twips; 64 pixels a column without a sheet. */
    private long colTwips(int col, int offset)
    {
        com.selnotia.sheet.SheetModel sheet = sheetModel();
        return sheet != null ? sheet.colInfos.getTwips(col, offset) : (col * 960L + offset * 960L / 1024);
    }

    /** The position of a row's line plus offset (1/256 of its height), in twips; 20 pixels a row without a sheet. */
    private long rowTwips(int row, int offset)
    {
        com.selnotia.sheet.SheetModel sheet = sheetModel();
        return sheet != null ? sheet.rowInfos.getTwips(row, offset) : (row * 300L + offset * 300L / 256);
    }

    /**
     * The offsets of an anchor's corners into its first and its last cell (left and top into the
     * first, right and bottom into the last), in EMUs (635 to a twip).
     */
    public void getOffsets(com.selnotia.sheet.ChartAnchor anchor, com.selnotia.graphics.Session offsets)
    {
        int c1 = anchor.getFirstCol(), r1 = anchor.getFirstRow(), c2 = anchor.getLastCol(), r2 = anchor.getLastRow();
        offsets.set(emu(anchor.col1Offset, colTwips(c1 + 1, 0) - colTwips(c1, 0), 1024),
            emu(anchor.row1Offset, rowTwips(r1 + 1, 0) - rowTwips(r1, 0), 256),
            emu(anchor.col2Offset, colTwips(c2 + 1, 0) - colTwips(c2, 0), 1024),
            emu(anchor.row2Offset, rowTwips(r2 + 1, 0) - rowTwips(r2, 0), 256));
    }

    /** An offset into a cell (scale parts to its size) in EMUs, not cut to whole twips, so that fraction gives it back. */
    private static int emu(int offset, long cellTwips, int scale)
    {
        return (int) Math.round(offset * cellTwips * 635.0 / scale);
    }

    /**
     * Sets the offsets of anchor's corners into their cells from offsets in EMUs (635 to a
     * twip), as fractions of the cells: 1024ths of a column's width, 256ths of a row's height.
     */
    public void setPosition(com.selnotia.sheet.ChartAnchor anchor, com.selnotia.model.AnchorOffsets offsets)
    {
        anchor.col1Offset = fraction(offsets.fromColOffset, colTwips(anchor.getFirstCol() + 1, 0) - colTwips(anchor.getFirstCol(), 0), 1024);
        anchor.row1Offset = fraction(offsets.fromRowOffset, rowTwips(anchor.getFirstRow() + 1, 0) - rowTwips(anchor.getFirstRow(), 0), 256);
        anchor.col2Offset = fraction(offsets.toColOffset, colTwips(anchor.getLastCol() + 1, 0) - colTwips(anchor.getLastCol(), 0), 1024);
        anchor.row2Offset = fraction(offsets.toRowOffset, rowTwips(anchor.getLastRow() + 1, 0) - rowTwips(anchor.getLastRow(), 0), 256);
    }

    private static short fraction(int emu, long cellTwips, int scale)
    {
        if (cellTwips <= 0)
            return 0;
        return (short) Math.min(scale - 1, Math.max(0, Math.round(emu / 635.0 * scale / cellTwips)));
    }

    /** The layout of the shapes on their sheet: where an anchor lies, in points. */
    public class Layout
    {
        /** The top left corner of anchor and its size, in points from the sheet's top left corner. */
        public void computeBounds(com.selnotia.sheet.ChartAnchor anchor, com.selnotia.graphics.Bounds bounds)
        {
            double x = colTwips(anchor.getFirstCol(), anchor.col1Offset) / 20.0;
            double y = rowTwips(anchor.getFirstRow(), anchor.row1Offset) / 20.0;
            double right = colTwips(anchor.getLastCol(), anchor.col2Offset) / 20.0;
            double bottom = rowTwips(anchor.getLastRow(), anchor.row2Offset) / 20.0;
            bounds.set((int) Math.round(x), (int) Math.round(y), (int) Math.round(Math.max(0, right - x)),
                (int) Math.round(Math.max(0, bottom - y)));
        }
    }

    public Layout getLayout()
    {
        return new Layout();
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
            idSource.seen((copy != null ? copy : s).getId());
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
