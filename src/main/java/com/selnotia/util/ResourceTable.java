package com.selnotia.util;

import java.lang.reflect.Constructor;

/**
 * A table of resource strings of one locale, cached per context. Ids start at a base; the string
 * of an id is looked up by its position after the base.
 */
public abstract class ResourceTable extends CacheEntry {

	/** Tables of messages. */
	public interface Category {
	}

	/** Tables of names. */
	public interface StringSource {
	}

	/**
	 * Makes the table of a class for a locale key.
	 */
	public static class Factory {

		public Object create(Class tableClass, int key) throws ReflectiveOperationException {
			Constructor c = tableClass.getDeclaredConstructor();
			c.setAccessible(true);
			ResourceTable table = (ResourceTable) c.newInstance();
			table.cacheKey = key;
			return table;
		}
	}

	protected static final Factory factory = new Factory();

	private static int lastPoolId;

	protected static synchronized int nextPoolId() {
		return ++lastPoolId;
	}

	/** A type id of its own for a table class. */
	protected static int computeDefaultFlags() {
		return nextPoolId();
	}

	protected ResourceTable(int type) {
		super(type);
	}

	/** The string of id, or null. */
	public abstract String lookup(int id);

	/** The position of id after base, or -1 for an id below it. */
	protected int findIndex(int id, int base) {
		return id >= base ? id - base : -1;
	}
}
