package com.selnotia.sheet;

import com.selnotia.paint.Fill;
import com.selnotia.paint.LineStyle;
import com.selnotia.shape.FillFormat;
import com.selnotia.shape.Shape;

/**
 * The format of a shape on a sheet: its fill and line (kept in the fill format it was given, so
 * a reader writes into that format), and the state the sheet keeps of the shape: its id (its
 * place in the sheet's index of shapes), its index among the shapes of its container, its kind
 * and control type, and whether it is locked or read-only.
 */
public class ShapeFormat extends FillFormat
{
    public int id;

    /** The id of the shape in its sheet's drawing. */
    public int getId()
    {
        return id;
    }
    public int index;
    public short kind;
    public short type;
    public boolean locked = true;
    public boolean readOnly;
    private Shape shape;
    private final Object owner;
    private final Entry entry = new Entry();

    /**
     * The cells a shape covers, as the sheet's index of ranges holds them.
     */
    public class Entry implements RangeIndex.Entry
    {
        public Object getKey()
        {
            return ShapeFormat.class;
        }

        private ChartAnchor anchor()
        {
            return shape != null && shape.peekGeometry() instanceof ChartAnchor ? (ChartAnchor) shape.peekGeometry() : null;
        }

        public int getFirstRow()
        {
            ChartAnchor a = anchor();
            return a == null ? 0 : a.getFirstRow();
        }

        public int getFirstCol()
        {
            ChartAnchor a = anchor();
            return a == null ? 0 : a.getFirstCol();
        }

        public int getLastRow()
        {
            ChartAnchor a = anchor();
            return a == null ? 0 : a.getLastRow();
        }

        public int getLastCol()
        {
            ChartAnchor a = anchor();
            return a == null ? 0 : a.getLastCol();
        }
    }

    /**
     * The format of a shape, with a fill and line of its own.
     */
    public ShapeFormat(Shape shape)
    {
        this(shape, shape, new FillFormat());
    }

    /**
     * A format writing into the fill and line of format, on behalf of owner.
     */
    public ShapeFormat(Shape shape, Object owner, FillFormat format)
    {
        super(format.getFillProps(), format.getLineFormat());
        this.shape = shape;
        this.owner = owner;
    }

    public Shape getShape()
    {
        return shape;
    }

    public Object getOwner()
    {
        return owner;
    }

    /**
     * Makes this the format of shape.
     */
    public void attachShape(Shape shape)
    {
        this.shape = shape;
        shape.lineStyle = this;
        // a form control is written (its OBJ record) as the control type it was given
        if (shape instanceof ComboEditor && ((ComboEditor) shape).controlType != 0 && ((ComboEditor) shape).header != null)
            ((ComboEditor) shape).header.type = ((ComboEditor) shape).controlType;
    }

    public Entry getEntry()
    {
        return entry;
    }

    public Fill getFillOptions()
    {
        return getFillProps();
    }

    public LineStyle getLineOptions()
    {
        return getLineFormat();
    }

    /**
     * A sheet of the book changed: the shape shows its linked values again.
     */
    public void onSheetChanged(short sheet)
    {
        if (shape != null)
            shape.refreshText();
    }
}
