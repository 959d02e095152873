package com.selnotia.util;

/**
 * A reference one engine object keeps to another, given up when the holder is disposed.
 */
public class ObjectReference {
	private final Object holder;
	private Object target;

	public ObjectReference(Object holder, Object target) {
		this.holder = holder;
		this.target = target;
	}

	public ObjectReference() {
		this(null, null);
	}

	public Object getHolder() {
		return holder;
	}

	public Object get() {
		return target;
	}

	public void set(Object target) {
		this.target = target;
	}

	public boolean isSet() {
		return get() != null;
	}

	/**
	 * Gives the reference up.
	 */
	public void dispose() {
		target = null;
	}

	/**
	 * Takes the target of another reference, the copy of it when the copy operation made one.
	 */
	public void copy(ObjectReference source, CopyInfo copyInfo) {
		Object value = source.target;
		if (value instanceof AbstractCopyable && copyInfo != null && copyInfo.isDeep())
			value = ((AbstractCopyable) value).copyOf(copyInfo);
		target = value;
	}
}
