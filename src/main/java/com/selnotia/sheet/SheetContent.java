package com.selnotia.sheet;

import com.selnotia.core.BookException;
import com.selnotia.drawing.DrawingContext;
import com.selnotia.util.AbstractArray;

/**
 * The content of a sheet object (WorkSheet): a worksheet or a chart. It has a type (0 worksheet,
 * 1 chart), texts by kind and index, a title and a name, the cell anchors of the formulas that
 * bind it to the sheet, the drawing context it is drawn in, and a listener told of its changes.
 */
public abstract class SheetContent extends AbstractArray
{
    protected final WorkSheet sheet;
    private ContentListener listener;

    protected SheetContent(WorkSheet sheet)
    {
        this.sheet = sheet;
    }

    public WorkSheet getSheet()
    {
        return sheet;
    }

    /** A copy of the content for target, the copy of its sheet object. */
    public SheetContent copyFor(WorkSheet target, com.selnotia.util.CopyInfo info)
    {
        SheetContent copy = getType() == 1 ? new ChartContent(target) : new WorksheetContent(target);
        copy.copy(this, info);
        return copy;
    }

    public abstract short getType();

    public abstract String getText(short cellType, int mask) throws XmlFormatException;

    public abstract void setText(short cellType, int mask, String text) throws XmlFormatException;

    public abstract void setTitle(String title) throws XmlFormatException;

    public abstract String getName();

    public abstract CellAnchor getAnchor(int index);

    public abstract Anchorable getAnchorable(int pass);

    public abstract int getAnchorCount();

    public abstract DrawingContext getDrawingContext();

    /**
     * Brings the content up to date with the cells it is bound to.
     */
    public abstract void update();

    /**
     * The content is drawn again.
     */
    public abstract void invalidate();

    public void setContentListener(ContentListener listener)
    {
        this.listener = listener;
    }

    /**
     * Hands pending changes on: the listener is told the content changed.
     */
    public void flush() throws BookException
    {
        if (listener != null)
            listener.contentChanged(this);
    }
}
