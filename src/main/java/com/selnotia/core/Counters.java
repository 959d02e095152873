package com.selnotia.core;

import java.util.HashMap;

/**
 * Counts by name.
 */
public class Counters {

	private final HashMap counts = new HashMap();

	public synchronized int increment(String name) {
		Integer c = (Integer) counts.get(name);
		int n = c != null ? c.intValue() + 1 : 1;
		counts.put(name, Integer.valueOf(n));
		return n;
	}

	public synchronized int get(String name) {
		Integer c = (Integer) counts.get(name);
		return c != null ? c.intValue() : 0;
	}
}
