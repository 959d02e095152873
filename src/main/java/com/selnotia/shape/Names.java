package com.selnotia.shape;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The names of the saved shape states of a document, in the order they were added.
 */
public class Names
{
    private static final Map<Object, Names> registry = new WeakHashMap<Object, Names>();

    private final ArrayList<String> names = new ArrayList<String>();

    public static synchronized Names of(Object document)
    {
        Names n = registry.get(document);
        if (n == null)
            registry.put(document, n = new Names());
        return n;
    }

    public int getCount()
    {
        return names.size();
    }

    public String getName(int index)
    {
        return names.get(index);
    }

    public int add(String name)
    {
        int i = names.indexOf(name);
        if (i >= 0)
            return i;
        names.add(name);
        return names.size() - 1;
    }
}
