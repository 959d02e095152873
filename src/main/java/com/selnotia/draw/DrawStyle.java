package com.selnotia.draw;

import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.DefaultErrorType;

/**
 * The text style of a drawing part as properties: the base property carries its text color.
 * Styles are merged from the text contexts of several parts (a property stays set only while they
 * agree), applied to a text context, and read back from one.
 */
public abstract class DrawStyle extends PropertySet
{
    public static final Property BASE_PROPERTY = new Property();

    private RGBColor foreground = new RGBColor(0);

    protected DrawStyle(StyleContainer container)
    {
        super(container);
    }

    @Override
    public void checkProperty(Property property) throws DefaultErrorType
    {
        if (property != BASE_PROPERTY)
            throw new DefaultErrorType();
    }

    public RGBColor getForeground()
    {
        resolveColor(foreground);
        return foreground;
    }

    public void setForeground(RGBColor color)
    {
        foreground = new RGBColor(color);
        setProperty(BASE_PROPERTY, true);
    }

    public void mergeFrom(GraphicsContext context)
    {
        RGBColor other = context.getForeground();
        if (hasProperty(BASE_PROPERTY))
            setProperty(BASE_PROPERTY, isPropertySet(BASE_PROPERTY) && other != null && foreground.sameAs(other));
        else if (other != null)
            setForeground(other);
    }

    public void applyTo(GraphicsContext context)
    {
        if (isPropertySet(BASE_PROPERTY))
            context.setForeground(new RGBColor(foreground));
    }

    public void readFrom(GraphicsContext context)
    {
        if (context.getForeground() != null)
            setForeground(context.getForeground());
    }

    @Override
    public void copy(Constraint source, CopyInfo copyInfo)
    {
        super.copy(source, copyInfo);
        foreground = new RGBColor(((DrawStyle) source).foreground);
    }
}
