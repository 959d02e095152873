package com.selnotia.util;

/**
 * An object that takes part in copy operations: it makes an empty instance of its own kind for a
 * copy, and fills an instance from a source of the same kind.
 */
public interface Copyable extends CopyTarget {

	Copyable newInstance(CopyInfo copyInfo);

	void copy(Constraint source, CopyInfo copyInfo);
}
