package com.selnotia.chart;

import com.selnotia.util.AbstractArray;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable;
import com.selnotia.util.Copyable2;

/**
 * A drawn part of a chart, found by its type and index (the facade's getDrawing): its text, its
 * caption and axis labels, its gradient, its style flags and sub type, whether it is shown, and
 * the shape that holds its values.
 */
public class Drawing extends AbstractArray
{
    /**
     * The sub type of a drawing's chart type, such as stacked or 100% for columns.
     */
    public static class TypeInfo
    {
        private short subType;

        public short getSubType()
        {
            return subType;
        }

        public void setSubType(short subType)
        {
            this.subType = subType;
        }
    }

    private final BookState book;
    private final short type;
    private final int index;
    final Options options;
    final ShapeContext context = new ShapeContext();
    private TextData text = new TextData();
    private final Caption caption = new Caption();
    private final Caption xLabel = new Caption();
    private final Caption yLabel = new Caption();
    private final TypeInfo typeInfo = new TypeInfo();
    private int gradient;
    private short styleFlags;
    private short level;
    private boolean visible = true;
    private boolean drawn;
    private boolean dirty;
    private AbstractShape shape;

    Drawing(BookState book, short type, int index)
    {
        this.book = book;
        this.type = type;
        this.index = index;
        this.options = new TextLabel(book);
        this.shape = new AlignedShape(this);
    }

    @Override
    public Copyable newInstance(CopyInfo copyInfo)
    {
        return new Drawing(book, type, index);
    }

    @Override
    public void copy(Constraint source, CopyInfo copyInfo)
    {
        Drawing other = (Drawing) source;
        text = new TextData(other.text.asText());
        caption.setText(new TextData(other.caption.getText().asText()));
        caption.setVisible(other.caption.isVisible());
        xLabel.setText(new TextData(other.xLabel.getText().asText()));
        xLabel.setVisible(other.xLabel.isVisible());
        yLabel.setText(new TextData(other.yLabel.getText().asText()));
        yLabel.setVisible(other.yLabel.isVisible());
        typeInfo.setSubType(other.typeInfo.getSubType());
        gradient = other.gradient;
        styleFlags = other.styleFlags;
        level = other.level;
        visible = other.visible;
        shape = (AbstractShape) ((Copyable2) other.shape).clone(copyInfo);
        shape.drawing = this;
    }

    public short getType()
    {
        return type;
    }

    public int getIndex()
    {
        return index;
    }

    public TextData getText()
    {
        return text;
    }

    public void setText(TextData text)
    {
        this.text = text == null ? new TextData() : text;
        notifyListeners(true);
    }

    public Caption getCaption()
    {
        return caption;
    }

    public Caption getXLabel()
    {
        return xLabel;
    }

    public Caption getYLabel()
    {
        return yLabel;
    }

    public TypeInfo getTypeInfo()
    {
        return typeInfo;
    }

    public int getGradient()
    {
        return gradient;
    }

    public void setGradient(int gradient)
    {
        this.gradient = gradient;
        notifyListeners(true);
    }

    public short getStyleFlags()
    {
        return styleFlags;
    }

    public void setStyleFlags(short styleFlags)
    {
        this.styleFlags = styleFlags;
        notifyListeners(true);
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        if (this.visible != visible)
        {
            this.visible = visible;
            setDirty(true);
            notifyListeners(true);
        }
    }

    public AbstractShape getShape()
    {
        return shape;
    }

    void setShape(AbstractShape shape)
    {
        this.shape = shape;
    }

    public BookState getBook()
    {
        return book;
    }

    SheetView getSheet()
    {
        return book.getViewContext().getSelection();
    }

    public short getLevel()
    {
        return level;
    }

    void setLevel(short level)
    {
        this.level = level;
    }

    /**
     * True once the drawing was painted since it last changed.
     */
    public boolean isDrawn()
    {
        return drawn && !dirty;
    }

    void setDrawn(boolean drawn)
    {
        this.drawn = drawn;
        if (drawn)
            dirty = false;
    }

    /**
     * The drawings of this type in the book.
     */
    int getHostCount()
    {
        return book.getDrawingCount(type);
    }

    /**
     * The shapes of a drawing start active while the drawing is shown.
     */
    boolean isDefaultActive()
    {
        return visible;
    }

    /**
     * Marks the drawing changed; with relayout the chart is laid out again first.
     */
    void setDirty(boolean relayout)
    {
        dirty = true;
        if (relayout)
            context.refresh();
        book.getPlotView().setUpToDate(false);
    }

    void notifyListeners(boolean changed)
    {
        if (changed)
            book.update(BookState.UPDATE_DRAWING);
    }
}
