package com.selnotia.model;

import com.selnotia.chart.FormatContext;
import com.selnotia.util.DefaultErrorType;
import com.selnotia.util.PropertyTable;

/**
 * A set of format values of a chart part that records which values were set: setFlag marks a
 * key as set (and the set as modified). Subclasses say which keys belong to them (validateKey)
 * and what their values are at the start (initDefaults).
 */
public abstract class Property extends PropertyTable
{
    /**
     * The name of one value of a chart part's property set.
     */
    public static class Key extends PropertyTable.Key
    {
    }

    protected final FormatContext context;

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
        reset();
    }

    /**
     * Throws when key is not one of this set's keys.
     */
    public abstract void validateKey(Key key) throws DefaultErrorType;

    @Override
    public void validateKey(PropertyTable.Key key) throws DefaultErrorType
    {
        if (!(key instanceof Key))
            throw new DefaultErrorType();
        validateKey((Key) key);
    }

    public void setFlag(Key key, boolean set)
    {
        setExplicit(key, set);
        if (set)
            setModified(key, true);
    }

    public boolean isFlagSet(Key key)
    {
        return isExplicit(key);
    }

    public FormatContext getContext()
    {
        return context;
    }
}
