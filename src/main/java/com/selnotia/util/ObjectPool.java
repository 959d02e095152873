package com.selnotia.util;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps one object for each context, made by create on first use; a null context shares one
 * object of its own.
 */
public abstract class ObjectPool {

	private final Map instances = new WeakHashMap();
	private Object shared;

	protected abstract Object create(CacheOwner owner);

	public Object get(CacheOwner owner) {
		synchronized (instances) {
			if (owner == null) {
				if (shared == null)
					shared = create(null);
				return shared;
			}
			WeakReference ref = (WeakReference) instances.get(owner);
			Object instance = ref == null ? null : ref.get();
			if (instance == null) {
				instance = create(owner);
				instances.put(owner, new WeakReference(instance));
			}
			return instance;
		}
	}
}
