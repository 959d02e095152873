package com.selnotia.picture;

import com.selnotia.draw.DrawStyle;
import com.selnotia.draw.StyleContainer;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;
import com.selnotia.util.DefaultErrorType;

/**
 * The line a picture or shape is outlined with: its style type, dash pattern index, cap and join
 * codes (0 round/bevel, 1 square/miter, other butt/round) and width, in the units
 * LayoutUtil.getWidthAt takes. Each value is a property of its own, marked when set.
 */
public class PictureStyle extends DrawStyle
{
    public static final Property STYLE_PROPERTY = new Property();
    public static final Property DASH_PROPERTY = new Property();
    public static final Property CAP_PROPERTY = new Property();
    public static final Property JOIN_PROPERTY = new Property();
    public static final Property WIDTH_PROPERTY = new Property();

    private int styleType;
    private int dashIndex = 1;
    private int capType = 2;
    private int joinType = 2;
    private int width;

    public PictureStyle(StyleContainer container)
    {
        super(container);
    }

    @Override
    public Copyable2 newInstance(CopyInfo copyInfo)
    {
        return new PictureStyle((StyleContainer) getOwner());
    }

    public int getStyleType()
    {
        return styleType;
    }

    public void setStyleType(int styleType)
    {
        this.styleType = styleType;
        setProperty(STYLE_PROPERTY, true);
    }

    /** The dash pattern: 1 solid, 2 dots, 6 to 10 the dash patterns. */
    public int getDashIndex()
    {
        return dashIndex;
    }

    public void setDashIndex(int dashIndex)
    {
        this.dashIndex = dashIndex;
        setProperty(DASH_PROPERTY, true);
    }

    public int getCapType()
    {
        return capType;
    }

    public void setCapType(int capType)
    {
        this.capType = capType;
        setProperty(CAP_PROPERTY, true);
    }

    public int getJoinType()
    {
        return joinType;
    }

    public void setJoinType(int joinType)
    {
        this.joinType = joinType;
        setProperty(JOIN_PROPERTY, true);
    }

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
        if (property != STYLE_PROPERTY && property != DASH_PROPERTY && property != CAP_PROPERTY
                && property != JOIN_PROPERTY && property != WIDTH_PROPERTY)
            super.checkProperty(property);
    }

    @Override
    public void copy(Constraint source, CopyInfo copyInfo)
    {
        super.copy(source, copyInfo);
        PictureStyle other = (PictureStyle) source;
        styleType = other.styleType;
        dashIndex = other.dashIndex;
        capType = other.capType;
        joinType = other.joinType;
        width = other.width;
    }
}
