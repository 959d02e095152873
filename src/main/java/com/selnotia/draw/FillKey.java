package com.selnotia.draw;

import com.selnotia.util.CodedObject;

/**
 * The keys of the properties of fills, and the patterns a fill may have.
 */
public final class FillKey
{
    /**
     * A switch of a fill.
     */
    public static class Flag extends PropertySet.Property
    {
    }

    /**
     * A fill pattern, by its index in the book's pattern pictures.
     */
    public static class Pattern extends CodedObject
    {
        public Pattern(short index)
        {
            super(index);
        }
    }

    private FillKey()
    {
    }
}
