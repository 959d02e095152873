package com.selnotia.core;

import java.util.HashMap;

/**
 * A cache of objects that are their own keys: get finds the stored object equal to the key
 * given, so a reusable key object can look up entries without allocating.
 */
public class Cache {
    private final Sheet2 owner;
    private final HashMap<Object, Object> entries = new HashMap<Object, Object>();

    public Cache(Sheet2 owner) {
        this.owner = owner;
    }

    public Sheet2 getOwner() {
        return owner;
    }

    public synchronized Object get(Object key) {
        return entries.get(key);
    }

    public synchronized void put(Object entry) {
        entries.put(entry, entry);
    }

    public synchronized void clear() {
        entries.clear();
    }
}
