package com.selnotia.shape;

import com.selnotia.util.AbstractArray;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;

import java.util.TreeMap;

/**
 * Format attributes that shapes share, by key. The default attributes set nothing.
 */
public class Attributes extends AbstractArray
{
    private TreeMap<Short, Integer> values = new TreeMap<Short, Integer>();

    @Override
    public Copyable2 newInstance(CopyInfo copyInfo)
    {
        return new Attributes();
    }

    @Override
    public void copy(Constraint source, CopyInfo copyInfo)
    {
        values = new TreeMap<Short, Integer>(((Attributes) source).values);
    }

    public boolean isDefault()
    {
        return values.isEmpty();
    }

    public int get(short key, int defaultValue)
    {
        Integer v = values.get(key);
        return v == null ? defaultValue : v;
    }

    public void set(short key, int value)
    {
        values.put(key, value);
    }
}
