package com.selnotia.picture;

import com.selnotia.biff.CopyContext;
import com.selnotia.biff.DoubleRect;
import com.selnotia.biff.ObjectHeader;
import com.selnotia.biff.ShapeProps;
import com.selnotia.biff.TextRecord;
import com.selnotia.core.Source;
import com.selnotia.shape.Shape;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable;
import com.selnotia.util.Copyable2;
import com.selnotia.util.DefaultErrorType;
import com.selnotia.util.XlsException;

/**
 * A drawn object of a sheet's drawing, as an XLS OBJ record describes it: its object type and
 * drawn kind, its group, its bounds on the sheet, its text box and its drawing properties.
 * Subclasses copy their own state in copyFrom.
 */
public class DrawObject extends Shape
{
    /** The drawn kind: 0 rectangle, 1 oval, 2 line, 3 text box, 4 comment and so on. */
    public short kind;
    /** The object type of the OBJ record. */
    public short type;
    public short subType;
    public int objectKind;
    /** False for an object inside a group. */
    public boolean topLevel = true;
    public Drawing owner;
    public ObjectHeader header;
    public ShapeProps props = new ShapeProps();
    public TextRecord textBox;
    public ShapeProperties properties = new ShapeProperties();

    private ObjectGroup group;
    private Anchor anchor;
    private final Bounds bounds = new Bounds();
    private String title;
    private String textContent;
    private boolean pinned;
    private boolean leftToRight = true;
    private boolean displayed;
    private boolean valid;
    DrawObject next;

    /**
     * The place of an object on its sheet: x, y, width and height in the units of the anchor.
     */
    static class Bounds implements DoubleRect
    {
        double x, y, width, height;

        public double getX()
        {
            return x;
        }

        public double getY()
        {
            return y;
        }

        public double getWidth()
        {
            return width;
        }

        public double getHeight()
        {
            return height;
        }

        public void setBounds(Box box)
        {
            if (box == emptyBounds)
                x = y = width = height = 0;
            else
            {
                x = y = 0;
                width = height = 1;
            }
        }

        public void setRect(double x, double y, double width, double height) throws DefaultErrorType
        {
            if (width < 0 || height < 0)
                throw new DefaultErrorType();
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    protected DrawObject(DrawObject source, CopyInfo info)
    {
        super(source, toCopyContext(info));
        this.owner = source.owner;
    }

    protected DrawObject(Drawing book, int id, ObjectGroup group, short type, boolean grouped)
    {
        super(book, id, book.getDefaultAttributes(), type, grouped);
        this.owner = book;
        this.type = type;
        this.group = group;
        this.topLevel = group == null;
        // the object record a file writes for the object: its object type and number
        this.header = new ObjectHeader();
        header.type = type;
        header.id = id;
    }

    protected DrawObject(Drawing book, Anchor anchor, short type)
    {
        this(book, book.getIdSource().nextId(), null, type, false);
        this.anchor = anchor;
    }

    private static CopyContext toCopyContext(CopyInfo info)
    {
        return info instanceof CopyContext ? (CopyContext) info : new CopyContext();
    }

    @Override
    protected Copyable newCopy(CopyContext context)
    {
        return (Copyable) createCopy(context);
    }

    protected Copyable2 createCopy(CopyInfo info)
    {
        return new DrawObject(this, info);
    }

    @Override
    protected void copyState(Source source, CopyContext context)
    {
        // an object copied over (not a new copy) keeps the format it is numbered by on its sheet
        com.selnotia.sheet.ShapeFormat own = lineStyle;
        super.copyState(source, context);
        if (own != null)
            lineStyle = own;
        copyFrom((Constraint) source, context);
    }

    /**
     * Takes the object's own state from source; subclasses add theirs.
     */
    protected void copyFrom(Constraint source, CopyInfo info)
    {
        DrawObject other = (DrawObject) source;
        kind = other.kind;
        type = other.type;
        subType = other.subType;
        objectKind = other.objectKind;
        topLevel = other.topLevel;
        copyHeader(other.header);
        props = other.props;
        // the copy's text box is its own, with the text, runs and settings of other's: one shared
        // took the text of either into both on a change of one
        TextRecord from = other.textBox;
        textBox = null;
        if (from != null)
        {
            attachText();
            textBox.body.setText(new com.selnotia.util.TextBuffer(from.body.getText()));
            if (from.body.getRuns() != null)
                textBox.body.setParagraphMarks(new com.selnotia.format.ParagraphMarks(from.body.getRuns()));
            textBox.copySettings(from);
        }
        copyAnchor(other.anchor, info);
        title = other.title;
        textContent = other.textContent;
        pinned = other.pinned;
        leftToRight = other.leftToRight;
        bounds.x = other.bounds.x;
        bounds.y = other.bounds.y;
        bounds.width = other.bounds.width;
        bounds.height = other.bounds.height;
        properties.copyFrom(other.properties);
    }

    /**
     * The object record takes the settings of from; an object copied over keeps its own number
     * and row index, a new copy takes from's.
     */
    private void copyHeader(ObjectHeader from)
    {
        if (from == null || from == header)
            return;
        if (header == null)
        {
            header = new ObjectHeader();
            header.id = from.id;
            header.index = from.index;
        }
        header.type = from.type;
        header.locked = from.locked;
        header.uiObject = from.uiObject;
        header.autoFill = from.autoFill;
        header.autoLine = from.autoLine;
        header.setPrintable(from.isPrintable());
        header.setMacro(from.getMacroFormula(), from.getMacroData());
        if (header.control == null || header.control == from.control)
            header.control = from.control;
    }

    /** The object takes a copy of from as its anchor, so that it can be moved on its own. */
    private void copyAnchor(Anchor from, CopyInfo info)
    {
        if (from == null || from == anchor || !(from instanceof com.selnotia.util.Copyable))
        {
            anchor = from;
            return;
        }
        if (anchor == null || anchor.getClass() != from.getClass())
            anchor = (Anchor) ((com.selnotia.util.Copyable) from).newInstance(info);
        ((com.selnotia.util.Copyable) anchor).copy((Constraint) from, info);
    }

    /**
     * Sets the object up after construction: a new object is laid out when first shown.
     */
    protected void init()
    {
        topLevel = group == null;
        invalidate();
    }

    /**
     * What the object belongs to: its drawing (an object bound to a sheet's cells gives its sheet).
     */
    public Object getBook()
    {
        return owner;
    }

    public Drawing getWorkbook()
    {
        return owner;
    }

    public DrawObject next()
    {
        return next;
    }

    /**
     * The object itself, as the shape its records are written from.
     */
    public DrawObject getShape()
    {
        return this;
    }

    public ObjectGroup getGroup()
    {
        return group;
    }

    public void setParent(ObjectGroup group)
    {
        this.group = group;
    }

    /** The object's anchor: as set, else its geometry when that is an anchor (as a file reader sets it). */
    public Anchor getAnchor()
    {
        if (anchor == null && peekGeometry() instanceof Anchor)
            return (Anchor) peekGeometry();
        return anchor;
    }

    public void setAnchor(Anchor anchor)
    {
        this.anchor = anchor;
        invalidate();
    }

    /**
     * The object's geometry: its own (as a file reader sets it), else its anchor when that is one
     * (as the API places objects), so that writers and painters find the place either way.
     */
    @Override
    public com.selnotia.shape.Geometry fetchGeometry(boolean edit)
    {
        com.selnotia.shape.Geometry g = super.fetchGeometry(edit);
        return g != null ? g : anchor instanceof com.selnotia.shape.Geometry ? (com.selnotia.shape.Geometry) anchor : null;
    }

    @Override
    public com.selnotia.shape.Geometry peekGeometry()
    {
        com.selnotia.shape.Geometry g = super.peekGeometry();
        return g != null ? g : anchor instanceof com.selnotia.shape.Geometry ? (com.selnotia.shape.Geometry) anchor : null;
    }

    public boolean isAnchored()
    {
        return anchor != null || hasGeometry();
    }

    /**
     * The place of the object: left and top, right and bottom edges (x, y, width and height) as
     * columns and rows, read from its anchor when that is tied to cells.
     */
    public DoubleRect getBounds()
    {
        if (anchor instanceof com.selnotia.drawing.Anchor)
        {
            double[] c = new double[4];
            if (((com.selnotia.drawing.Anchor) anchor).getCorners(c))
            {
                bounds.x = c[0];
                bounds.y = c[1];
                bounds.width = c[2];
                bounds.height = c[3];
            }
        }
        return bounds;
    }

    /**
     * Takes the place of rect, moving an anchor tied to cells with it; the object is laid out
     * again.
     */
    public void setBounds(DoubleRect rect)
    {
        bounds.x = rect.getX();
        bounds.y = rect.getY();
        bounds.width = rect.getWidth();
        bounds.height = rect.getHeight();
        if (anchor instanceof com.selnotia.drawing.Anchor)
            ((com.selnotia.drawing.Anchor) anchor).setCorners(bounds.x, bounds.y, bounds.width, bounds.height);
        invalidate();
    }

    public boolean isPinned()
    {
        return pinned;
    }

    public void setPinned(boolean pinned)
    {
        this.pinned = pinned;
    }

    public void setLeftToRight(boolean leftToRight)
    {
        this.leftToRight = leftToRight;
    }

    public boolean isLeftToRight()
    {
        return leftToRight;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
        setName(title); // the object's name, as the files write it
    }

    public String getTextContent()
    {
        return textContent;
    }

    public void setTextContent(String text)
    {
        this.textContent = text;
        invalidate();
    }

    /** A group of objects, written with its members inside it. */
    public boolean isGroup()
    {
        return false;
    }

    /** The OBJ record's common part: type and id of the object. */
    public ObjectHeader getObjectHeader()
    {
        return header;
    }

    /** The text of the cell reference the object's text is taken from, or null. */
    public String getTextLink()
    {
        return textLinkFormula != null ? textLink : null;
    }

    /** The reference the object's text is taken from, as a formula, or null. */
    public com.selnotia.biff.Evaluation getTextLinkFormula()
    {
        return textLinkFormula;
    }

    /** Takes the object's text from the cell a formula refers to; text is how the reference reads. */
    public void setTextLink(String text, com.selnotia.biff.Evaluation formula)
    {
        textLink = text;
        textLinkFormula = formula;
    }

    private String textLink;
    private com.selnotia.biff.Evaluation textLinkFormula;

    /**
     * True when the object holds text to show.
     */
    public boolean hasText()
    {
        String text = getText();
        return textBox != null || (text != null && text.length() > 0);
    }

    public boolean hasTextBox()
    {
        return textBox != null;
    }

    /**
     * Gives the object a text box if it has none.
     */
    protected void attachText()
    {
        if (textBox == null)
            textBox = new TextRecord();
    }

    public TextRecord getTextRecord() throws XlsException
    {
        if (textBox == null)
        {
            if (!isTextCapable())
                throw new DefaultErrorType();
            attachText();
        }
        return textBox;
    }

    /** Takes record as the object's text box; the box holds the object's text. */
    public void setTextRecord(TextRecord record)
    {
        this.textBox = record;
        String text = getText();
        if (record != null && text != null)
            record.body.setText(new com.selnotia.util.TextBuffer(text));
        invalidate();
    }

    /** The object shows text: it is kept in the object's text box, which the object gets for it. */
    @Override
    public void setText(String value)
    {
        super.setText(value);
        if (textBox != null || value != null && value.length() > 0)
        {
            attachText();
            textBox.body.setText(new com.selnotia.util.TextBuffer(value != null ? value : ""));
        }
    }

    /**
     * The fill, the outline and its width are kept in the drawing properties too, which an XLS file writes (as
     * FormatCache and the XLS reader keep them).
     */
    @Override
    public void setFillColor(int rgb)
    {
        super.setFillColor(rgb);
        properties.setInt(FILL_COLOR, getIntProperty(FILL_COLOR));
    }

    @Override
    public void setLineColor(int rgb)
    {
        super.setLineColor(rgb);
        properties.setInt(LINE_COLOR, getIntProperty(LINE_COLOR));
    }

    @Override
    public void setLineWidth(int points)
    {
        super.setLineWidth(points);
        properties.setInt(LINE_WIDTH, getIntProperty(LINE_WIDTH));
    }

    /**
     * Whether the object can hold text; plain drawn objects cannot.
     */
    public boolean isTextCapable()
    {
        return false;
    }

    /**
     * The name the object gets when it has none, for its position among the objects of its kind.
     */
    public String getDefaultName(int index)
    {
        return Messages.of(getWorkbook()).format(1073741872, Integer.toString(index));
    }

    /**
     * Marks the object's layout out of date; it is laid out again when next shown.
     */
    public void invalidate()
    {
        valid = false;
        touch();
    }

    public boolean isValid()
    {
        return valid;
    }

    /**
     * Brings the object's layout up to date.
     */
    public void refresh()
    {
        valid = true;
        notifyChanged();
    }

    public boolean isDisplayed()
    {
        return displayed;
    }

    void createViews()
    {
        displayed = true;
    }

    void releaseViews()
    {
        displayed = false;
    }

    void removeViews()
    {
        displayed = false;
        invalidate();
    }

    /**
     * An object with no text, no title and no place is empty.
     */
    @Override
    public boolean isEmpty()
    {
        return textBox == null && title == null && textContent == null && !isAnchored();
    }

    public void accept(ObjectVisitor visitor)
    {
        visitor.visit(this);
    }
}
