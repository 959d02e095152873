package com.selnotia.draw;

import com.selnotia.util.CopyInfo;
import com.selnotia.util.DefaultErrorType;
import com.selnotia.util.PropertyTable;

/**
 * A set of drawing properties owned by a container that resolves its colors. A property is
 * tracked once it was given (hasProperty) and holds a flag (isPropertySet); checkProperty says
 * which properties belong to the set.
 */
public abstract class PropertySet extends PropertyTable
{
    /**
     * The name of one drawing property.
     */
    public static class Property extends PropertyTable.Key
    {
    }

    protected final PropertyOwner owner;

    protected PropertySet(PropertyOwner owner)
    {
        this.owner = owner;
    }

    protected PropertySet(PropertySet source, CopyInfo copyInfo)
    {
        super(source, copyInfo);
        this.owner = source.owner;
    }

    public PropertyOwner getOwner()
    {
        return owner;
    }

    /**
     * Throws when the property does not belong to the set.
     */
    public void checkProperty(Property property) throws DefaultErrorType
    {
        validateKey(property);
    }

    public void setProperty(Property property, boolean on)
    {
        checkProperty(property);
        setExplicit(property, true);
        setModified(property, on);
    }

    public boolean hasProperty(Property property)
    {
        return isExplicit(property);
    }

    public boolean isPropertySet(Property property)
    {
        return isModified(property);
    }

    public void resolveColor(RGBColor color)
    {
        if (owner != null && color != null)
            owner.resolveColor(color);
    }
}
