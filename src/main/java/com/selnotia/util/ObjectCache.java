package com.selnotia.util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A shared cache: cache entries found by their keys, and values kept under a key object.
 */
public class ObjectCache {

	private final ArrayList entries = new ArrayList();
	private final HashMap values = new HashMap();
	private final CacheOwner owner;

	public ObjectCache(int capacity) {
		entries.ensureCapacity(capacity);
		owner = null;
	}

	public ObjectCache(CacheOwner owner) {
		this.owner = owner;
	}

	public CacheOwner getOwner() {
		return owner;
	}

	public synchronized CacheEntry find(int variant, int cacheKey) {
		for (int i = entries.size(); --i >= 0;) {
			CacheEntry e = (CacheEntry) entries.get(i);
			if (e.variant == variant && e.cacheKey == cacheKey)
				return e;
		}
		return null;
	}

	public CacheEntry get(int variant, int cacheKey) {
		return find(variant, cacheKey);
	}

	public synchronized void add(CacheEntry entry) {
		entries.add(entry);
	}

	public void put(CacheEntry entry) {
		add(entry);
	}

	public synchronized Object get(Object key) {
		return values.get(key);
	}

	public synchronized void put(Object key, Object value) {
		values.put(key, value);
	}

	public synchronized void clear() {
		entries.clear();
		values.clear();
	}
}
