package com.selnotia.model;

import com.selnotia.chart.FormatContext;
import com.selnotia.util.AbstractArray;
import com.selnotia.util.DefaultErrorType;

import java.util.BitSet;

/**
 * A set of format values of a chart part that records which values were set: each value has a
 * Key, and setFlag marks the key as set (and the set as modified). Subclasses say which keys
 * belong to them (validateKey) and what their values are at the start (initDefaults).
 */
public abstract class Property extends AbstractArray
{
    /**
     * The name of one value of a property set. Each key gets an index of its own when it is
     * made; a kind of key may count its indices itself.
     */
    public static class Key
    {
        private static int nextIndex = 0;
        private final int index;

        public Key()
        {
            index = allocateIndex();
        }

        public int allocateIndex()
        {
            synchronized (Key.class)
            {
                return nextIndex++;
            }
        }

        public int getIndex()
        {
            return index;
        }
    }

    protected final FormatContext context;
    private final BitSet flags = new BitSet();
    private boolean modified;

    protected Property(FormatContext context)
    {
        this.context = context;
    }

    /**
     * Sets the values to their defaults and forgets which were set; the maker of a set calls it
     * once the set is built.
     */
    public void initDefaults()
    {
        flags.clear();
        modified = false;
    }

    /**
     * Throws when key is not one of this set's keys.
     */
    public abstract void validateKey(Key key) throws DefaultErrorType;

    public void setFlag(Key key, boolean set)
    {
        validateKey(key);
        flags.set(key.getIndex(), set);
        if (set)
            modified = true;
    }

    public boolean isFlagSet(Key key)
    {
        return flags.get(key.getIndex());
    }

    /**
     * True once any value was set since the defaults.
     */
    public boolean isModified()
    {
        return modified;
    }

    public FormatContext getContext()
    {
        return context;
    }
}
