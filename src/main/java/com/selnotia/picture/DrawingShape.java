package com.selnotia.picture;

import com.selnotia.biff.BiffBook;
import com.selnotia.biff.SheetData;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;

/**
 * A drawn object made on a drawing page by a tool or a factory rather than read from a file: it
 * is given its page (or group) and anchor when made, or a descriptor saying its name, type,
 * drawing and anchor, and a default name for its type when it has none.
 */
public class DrawingShape extends DrawObject implements com.selnotia.drawing.DrawingObject
{
    /** What a new shape is made from: its name, object type, drawing and anchor. */
    public static class Descriptor
    {
        private final String name;
        private final short type;
        private final Drawing drawing;
        private final Anchor anchor;

        public Descriptor(String name, short type, Drawing drawing, Anchor anchor)
        {
            this.name = name;
            this.type = type;
            this.drawing = drawing;
            this.anchor = anchor;
        }

        public String getName()
        {
            return name;
        }

        public short getType()
        {
            return type;
        }

        public Drawing getDrawing()
        {
            return drawing;
        }

        public Anchor getAnchor()
        {
            return anchor;
        }
    }

    /**
     * How the shapes of a drawing are shown: the owner they are shown for (the sheet's drawing
     * view).
     */
    public static class Options implements com.selnotia.print.StyleSource
    {
        private final Object owner;

        public Options(Object owner)
        {
            this.owner = owner;
        }

        public Object getOwner()
        {
            return owner;
        }
    }

    /** The anchor of a shape made without one: the top left cell, resized with the cells. */
    private static final Anchor CELL_ANCHOR = new Anchor()
    {
        public boolean isResizable()
        {
            return true;
        }
    };

    protected DrawingShape(DrawingShape source, CopyInfo info)
    {
        super(source, info);
    }

    /** A shape of the object type numbered id on drawing, in group (null on top of the drawing). */
    protected DrawingShape(Drawing drawing, int id, ObjectGroup group, short type, boolean grouped)
    {
        super(drawing, id, group, type, grouped);
    }

    /** A shape of the given object type on drawing, with anchor. */
    protected DrawingShape(Drawing drawing, Anchor anchor, short type)
    {
        super(drawing, anchor != null ? anchor : CELL_ANCHOR, type);
    }

    /**
     * A shape on page, held by parent (the page itself when null); with add it is added to its
     * holder at once.
     */
    public DrawingShape(DrawingContainer parent, DrawingPage page, boolean add)
    {
        super((parent != null ? parent : page).getDrawing(), CELL_ANCHOR, (short) 0);
        if (add)
            (parent != null ? parent : page).addShape(this);
    }

    /**
     * A shape of the given object type on the drawing of the book's sheet whose group is group
     * (the sheet's first drawing when group is null), with anchor (the top left cell when null).
     */
    public DrawingShape(BiffBook book, int type, ObjectGroup group, Anchor anchor)
    {
        super(group != null ? group.owner : drawingOf(book), anchor != null ? anchor : CELL_ANCHOR, (short) type);
        if (group != null)
            setParent(group);
    }

    public DrawingShape(Descriptor descriptor)
    {
        super(descriptor.getDrawing(), descriptor.getAnchor() != null ? descriptor.getAnchor() : CELL_ANCHOR,
            descriptor.getType());
    }

    /** The drawing of the first sheet of book that has one. */
    private static Drawing drawingOf(BiffBook book)
    {
        for (int i = 0; i < book.getSheetCount(); i++)
        {
            SheetData sheet = book.getSheet(i);
            if (sheet.getDrawingData() != null)
                return sheet.getDrawingData();
        }
        throw new IllegalStateException("no sheet of the book has a drawing");
    }

    @Override
    protected Copyable2 createCopy(CopyInfo info)
    {
        return new DrawingShape(this, info);
    }

    /** The name of a new shape of the given object type: the type's name and its number. */
    protected String defaultName(short type)
    {
        int count = 1;
        for (int i = 0; i < owner.getObjects().size(); i++)
            if (owner.getObjects().get(i).type == type)
                count++;
        return getDefaultName(count);
    }
}
