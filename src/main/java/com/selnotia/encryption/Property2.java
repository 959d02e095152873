/*
 * Represents one document property, identified either by a name string or, when unnamed, by a
 * Locator category, together with a value and a VariantType. A value can be set with its type
 * inferred from its Java class, set with an explicit type through the typed setters, or copied
 * with its type from a Property. writeTo maps the object back onto a Property: unnamed ones undo
 * the id shift applied when copying, and named ones take the caller's index. The typed getters
 * cast the stored value.
 */
package com.selnotia.encryption;

import java.io.IOException;
import java.util.Date;

public class Property2
{
    /**
     * Set to true by setLabel; no method here clears it.
     */
    private boolean flagged;
    private Locator category;
    private String label;
    private String name;
    private VariantType type;
    private Object value;

    public Property2()
    {
    }

    public Property2(Locator name, Object value)
    {
        this.category = name;
        setValue(value);
    }

    /**
     * Copies name, value and type without inferring the type. When the property has no name, its
     * id becomes the category, kept as it is when old is true and otherwise raised by 998, so id 5
     * becomes category 1003.
     */
    public Property2(com.selnotia.encryption.Property property, boolean old)
    {
        name = property.getName();
        if (name == null)
        {
            if (old)
                category = Locator.fromId(property.getPropertyId());
            else
                category = Locator.fromId(property.getPropertyId() + 1000 - 2);
        }
        value = property.getValue();
        type = property.getType();
    }

    public Property2(String category, Object value)
    {
        name = category;
        setValue(value);
    }

    /// Called when property's value must be refreshed
    private void inferType()
    {
        // Checks run in order; String[] is tested before Object[] because a String[] is also an
        // Object[]. A value of any other class, or null, leaves the type as it was.
        if (value instanceof String)
            type = VariantType.AsciiString;
        else if (value instanceof Double)
            type = VariantType.Double;
        else if (value instanceof Integer)
            type = VariantType.Int32; // VT_I4, as other programs read a whole number (not VT_INT)
        else if (value instanceof Boolean)
            type = VariantType.Bool;
        else if (value instanceof Date)
            type = VariantType.DateTime;
        else if (value instanceof String[])
            type = VariantType.StringArray;
        else if (value instanceof Object[])
            type = VariantType.ObjectArray;
        else if (value instanceof byte[])
            type = VariantType.Blob;
    }

    /**
     * Returns false and leaves the target untouched when there is no value; otherwise sets the
     * property id and returns whatever trySetValue reports.
     */
    public boolean writeTo(Property target, int index) throws IOException
    {
        if (value == null)
            return false;
        if (isUnnamed())
        {
            boolean old = true;
            int categoryId = category.id;
            // Undoes the shift applied by the copying constructor: category 1003 gives 1003 - 998
            // = 5, while ids below 1000 are written unchanged. An unnamed property must have a
            // category at this point.
            if (categoryId >= 1000)
            {
                old = false;
                categoryId -= 1000 - 2;
            }
            target.setPropertyId(categoryId);
        }
        else
        {
            // For real name-value entries, property-id is formed by the current index.
            target.setPropertyId(index);
        }

        return target.trySetValue(value, type);
    }

    /// Uses the given property's value as label.
    public void setValueFrom(Property property)
    {
        // The other property's value, converted with toString, becomes this one's label and sets
        // flagged.
        setLabel(property.getValue().toString());
    }

    public double getDouble()
    {
        if (type != VariantType.Double)
            ;
        // Throws ClassCastException when the value holds another class and NullPointerException
        // when it is null; the same holds for the other typed getters.
        return (Double)value;
    }

    public void setDouble(double value)
    {
        type = VariantType.Double;
        this.value = value;
    }

    public int getInt()
    {
        if (type != VariantType.Int)
            ;
        return (Integer)value;
    }

    public void setInt(int value)
    {
        // Sets VariantType.Int, whereas setValue with an Integer infers Int32.
        type = VariantType.Int;
        this.value = value;
    }

    public Date getDate()
    {
        if (type != VariantType.DateTime)
            ;
        return (Date)value;
    }

    public void setDate(Date value)
    {
        type = VariantType.DateTime;
        this.value = value;
    }

    public boolean getBool()
    {
        if (type != VariantType.Bool)
            ;
        return (Boolean)value;
    }

    public void setBool(boolean value)
    {
        type = VariantType.Bool;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public int getInt32()
    {
        if (type != VariantType.Int32)
            ;
        return (Integer)value;
    }

    public void setInt32(int value)
    {
        type = VariantType.Int32;
        this.value = value;
    }

    /// Returns true if there's no name string, and categoryId must be used instead of it.
    public boolean isUnnamed()
    {
        return name == null;
    }

    public void setLabel(String label)
    {
        this.label = label;
        flagged = true;
    }

    /// Returns the name, else the category text
    public String getDisplayName()
    {
        if (name != null)
            return name;
        if (category != null)
            return category.toString();
        return null;
    }

    public Locator getCategory()
    {
        return category;
    }

    public VariantType getType()
    {
        return type;
    }

    public void setType(VariantType value)
    {type = value;}

    public String getValueText()
    {
        // Throws NullPointerException when no value is set.
        return value.toString();
    }

    public void setString(String value)
    {
        // Sets VariantType.String, whereas setValue with a String infers AsciiString.
        type = VariantType.String;
        this.value = value;

    }

    public Object getValue()
    {
        return value;
    }

    /// Sets the value and keeps the type set before.
    public void setRawValue(Object value)
    {
        this.value = value;
    }

    public void setValue(Object value)
    {
        // Infers the type from the new value; setRawValue keeps an explicitly chosen type instead.
        this.value = value;
        inferType();
    }
}
