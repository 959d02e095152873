package com.selnotia.util;

import java.util.HashMap;

/**
 * A set of names that can count how often each name was added. While counting is off, count
 * tells only whether a name is present (0 or 1).
 */
public class CountingSet {

    private final HashMap<Object, Integer> counts = new HashMap<Object, Integer>();
    private boolean counting;

    public void setCounting(boolean counting) {
        this.counting = counting;
    }

    public void add(Object name) {
        Integer n = counts.get(name);
        counts.put(name, n == null || !counting ? 1 : n + 1);
    }

    public int count(Object name) {
        Integer n = counts.get(name);
        return n == null ? 0 : n;
    }
}
