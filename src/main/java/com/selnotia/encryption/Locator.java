package com.selnotia.encryption;

import java.util.HashMap;
import java.util.Map;

/**
 * The numeric key of a property in its set, in the numbering of PropertyId.
 */
public final class Locator {
    private static final Map<Integer, Locator> cache = new HashMap<Integer, Locator>();

    public final int id;

    private Locator(int id) {
        this.id = id;
    }

    public static synchronized Locator fromId(int id) {
        Locator l = cache.get(id);
        if (l == null) {
            l = new Locator(id);
            cache.put(id, l);
        }
        return l;
    }

    public String toString() {
        PropertyId p = PropertyId.fromId(id);
        return p != null ? p.name() : "Property" + id;
    }
}
