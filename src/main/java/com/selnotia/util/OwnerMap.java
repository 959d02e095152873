package com.selnotia.util;

import java.util.IdentityHashMap;

/**
 * Objects kept for an owner, made on first request: entries find their object through the owner
 * (resolve), and let it go with dispose.
 */
public class OwnerMap {
	private final IdentityHashMap<Object, Object> values = new IdentityHashMap<Object, Object>();

	/** An entry of a map: the object that stands for an owner. */
	public abstract static class Entry {
		protected Entry() {
		}

		/** The object of owner this entry stands for. */
		protected abstract Object resolve(Object owner);

		/** Lets the object go with its owner. */
		public abstract void dispose();
	}

	/** The object of owner the entry resolves to; made once per owner. */
	public synchronized Object get(Object owner, Entry entry) {
		Object v = values.get(owner);
		if (v == null) {
			v = entry.resolve(owner);
			values.put(owner, v);
		}
		return v;
	}

	public synchronized void remove(Object owner) {
		values.remove(owner);
	}
}
