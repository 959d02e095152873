package com.selnotia.draw;

import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;
import com.selnotia.util.DefaultErrorType;

/**
 * The line a filled part of a drawing is edged with: a pattern code (1 solid, 2 and 3 dots,
 * 4 dash, 5 dash-dot, 6 long dash, 7 long dash-dot, 8 long dash-dot-dot, 9 dash-dot-dot) and a
 * width, in the units LayoutUtil.getWidthAt takes. Each is a property of its own, marked when set.
 */
public class FillStyle extends DrawStyle
{
    public static final Property STYLE_PROPERTY = new Property();
    public static final Property WIDTH_PROPERTY = new Property();

    public static final int SOLID = 1;

    private int style = SOLID;
    private int width;

    public FillStyle(StyleContainer container)
    {
        super(container);
    }

    @Override
    public Copyable2 newInstance(CopyInfo copyInfo)
    {
        return new FillStyle((StyleContainer) getOwner());
    }

    /** The pattern code of the line, 1 to 9; any other draws solid. */
    public int getStyle()
    {
        return style;
    }

    public void setStyle(int style)
    {
        this.style = style;
        setProperty(STYLE_PROPERTY, true);
    }

    /** The width of the line. */
    public int getWidth()
    {
        return width;
    }

    public void setWidth(int width)
    {
        this.width = width;
        setProperty(WIDTH_PROPERTY, true);
    }

    @Override
    public void checkProperty(Property property) throws DefaultErrorType
    {
        if (property != STYLE_PROPERTY && property != WIDTH_PROPERTY)
            super.checkProperty(property);
    }

    @Override
    public void copy(Constraint source, CopyInfo copyInfo)
    {
        super.copy(source, copyInfo);
        FillStyle other = (FillStyle) source;
        style = other.style;
        width = other.width;
    }
}
