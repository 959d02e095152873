package com.selnotia.util;

/**
 * An object cached per context and shared: resource tables, character sets and format
 * specifications. An entry is found by its type and two keys, usually a variant and a locale id.
 */
public abstract class CacheEntry {

	protected int cacheType;
	/** The first key, a variant or a locale id. */
	public int variant;
	/** The second key, usually the locale id. */
	public int cacheKey;

	protected CacheEntry() {
	}

	protected CacheEntry(int cacheType) {
		this.cacheType = cacheType;
	}

	protected CacheEntry(int cacheType, int variant, int cacheKey) {
		this.cacheType = cacheType;
		this.variant = variant;
		this.cacheKey = cacheKey;
	}

	public int getType() {
		return cacheType;
	}

	public int getCacheKey() {
		return cacheKey;
	}

	public boolean matches(int type, int variant, int cacheKey) {
		return this.cacheType == type && this.variant == variant && this.cacheKey == cacheKey;
	}
}
