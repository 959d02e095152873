package com.selnotia.chart;

import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;
import com.selnotia.util.LocaleInfo;

/**
 * The shape of a drawing that shows text in a box (a title, a label, a legend): its text is
 * aligned horizontally and vertically, and it may be placed at a text position, drawn with a
 * shadow and with rounded corners. Its values are the rows of cells of AbstractShape.
 */
public class AlignedShape extends AbstractShape
{
    private short style;
    private short hAlign;
    private int hRadius;
    private short vAlign;
    private short vRadius;
    private short textX;
    private int textY;
    private boolean shadow;
    private boolean rounded;

    AlignedShape(Drawing drawing)
    {
        super(drawing);
        updateFlags();
    }

    protected AlignedShape(AlignedShape source, CopyInfo copyInfo)
    {
        super(source, copyInfo);
    }

    @Override
    public Copyable2 newInstance(CopyInfo copyInfo)
    {
        return new AlignedShape(this, copyInfo);
    }

    @Override
    public void copy(Constraint source, CopyInfo copyInfo)
    {
        AlignedShape other = (AlignedShape) source;
        style = other.style;
        hAlign = other.hAlign;
        hRadius = other.hRadius;
        vAlign = other.vAlign;
        vRadius = other.vRadius;
        textX = other.textX;
        textY = other.textY;
        shadow = other.shadow;
        rounded = other.rounded;
        super.copy(source, copyInfo);
    }

    @Override
    void reset()
    {
        resizeHandles(0);
        updateFlags();
    }

    @Override
    public short getStyle()
    {
        return style;
    }

    public void setStyle(short style)
    {
        this.style = style;
        notifyChange(true);
    }

    @Override
    public boolean isMovable()
    {
        return !isLocked();
    }

    @Override
    public boolean isEnabled()
    {
        return !isHidden();
    }

    /**
     * A box is a closed outline.
     */
    @Override
    public boolean isClosed()
    {
        return true;
    }

    @Override
    public void setCount(int count)
    {
        resizeHandles(count);
        markDirty(true);
    }

    @Override
    public int getCount()
    {
        return getHandleCount();
    }

    /**
     * The number of cells in a row (byRow) or the number of rows.
     */
    @Override
    public int getSize(boolean byRow)
    {
        return byRow ? getRowCount() : getHandleCount();
    }

    @Override
    public int getOffset(int index, boolean byRow)
    {
        return getIndex(index);
    }

    @Override
    public int getType()
    {
        return drawing.getType();
    }

    @Override
    public LocaleInfo hitTest(int row, int column, LocaleInfo localeInfo)
    {
        return computeHitWithHost(row, column, localeInfo);
    }

    /**
     * The value of the first row's cell at index, as a whole number; 0 for a cell without a
     * number.
     */
    @Override
    public int getValueAt(int index)
    {
        com.selnotia.util.MatrixCell cell = getMatrixCell(0, index);
        return cell != null && cell.isNumber() ? (int) cell.getNumber() : 0;
    }

    @Override
    public void refresh()
    {
        getLayout().invalidate();
    }

    @Override
    public void commit2()
    {
        notifyChange(true);
    }

    @Override
    public void setHAlign(short hAlign, int hRadius)
    {
        this.hAlign = hAlign;
        this.hRadius = hRadius;
        markDirty(false);
    }

    /**
     * Sets the horizontal alignment and lays the shape out again.
     */
    @Override
    public void setAlignment(short hAlign, int hRadius)
    {
        this.hAlign = hAlign;
        this.hRadius = hRadius;
        markDirty(true);
    }

    public short getHAlign()
    {
        return hAlign;
    }

    public void setVAlign(short vAlign, short vRadius)
    {
        this.vAlign = vAlign;
        this.vRadius = vRadius;
        markDirty(false);
    }

    public short getVAlign()
    {
        return vAlign;
    }

    @Override
    public void setTextPosition(short textX, int textY)
    {
        this.textX = textX;
        this.textY = textY;
        markDirty(true);
    }

    @Override
    public boolean hasShadow()
    {
        return shadow;
    }

    @Override
    public void setShadow(boolean shadow)
    {
        this.shadow = shadow;
        markDirty(false);
    }

    @Override
    public boolean isRounded()
    {
        return rounded;
    }

    @Override
    public void setRounded(boolean rounded)
    {
        this.rounded = rounded;
        markDirty(false);
    }
}
