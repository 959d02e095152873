package com.selnotia.base;

import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable;

/**
 * Copies of the members of copied objects.
 */
public final class CopySupport {

	private CopySupport() {
	}

	/**
	 * The copy of value for the copy operation: a copyable value gets a new instance filled from
	 * it, any other value (null, texts, numbers) is shared.
	 */
	public static <T> T copyOf(T value, CopyInfo copyInfo) {
		if (!(value instanceof Copyable))
			return value;
		Copyable source = (Copyable) value;
		Copyable copy = source.newInstance(copyInfo);
		copy.copy(source, copyInfo);
		@SuppressWarnings("unchecked")
		T result = (T) copy;
		return result;
	}
}
