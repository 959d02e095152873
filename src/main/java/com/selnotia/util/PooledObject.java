package com.selnotia.util;

/**
 * An object an ObjectPool keeps one of for each cache owner. Its users hold it through a holder,
 * which keeps it from being dropped while they use it.
 */
public abstract class PooledObject {

	/**
	 * What a user of the pooled object keeps to hold it.
	 */
	public static class Holder {
		public Holder() {
		}
	}

	private final CacheOwner owner;

	protected PooledObject(CacheOwner owner) {
		this.owner = owner;
	}

	public CacheOwner getOwner() {
		return owner;
	}
}
