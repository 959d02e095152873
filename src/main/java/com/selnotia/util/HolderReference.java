package com.selnotia.util;

/**
 * Keeps the holder of a pooled object, so that the object stays while the reference does.
 */
public class HolderReference {
	private final Object holder;

	public HolderReference(Object holder) {
		this.holder = holder;
	}

	public Object get() {
		return holder;
	}
}
