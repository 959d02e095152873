package com.selnotia.biff;

import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable;

/**
 * Copies the parts of an object being copied: copyOf makes a copy of a value the object owns,
 * copyObject gives what a shared object it refers to stands for in the copy.
 */
public final class CopyUtil {
	private CopyUtil() {
	}

	public static Object copyOf(Constraint value, CopyInfo copyInfo) {
		return value != null ? value.clone(copyInfo) : null;
	}

	public static Object copyObject(Copyable shared, CopyInfo copyInfo) {
		return shared instanceof com.selnotia.util.SharedRef
				? RefFormatter.equalsNullSafe((com.selnotia.util.SharedRef) shared, copyInfo) : shared;
	}
}
