package com.selnotia.util;

/**
 * Base of the engine's copyable objects that are kept in index arrays. A copy is made in two
 * steps: newInstance makes an empty object of the same kind, and copyFrom fills it from the
 * source object.
 */
public abstract class AbstractCopyable extends IndexEntry {

	protected AbstractCopyable() {
	}

	/**
	 * Copies the state of source into this object. Subclasses copy their own fields and call
	 * this.
	 */
	public void copyFrom(Constraint source, CopyInfo copyInfo) {
	}

	@Override
	public void copy(Constraint source, CopyInfo copyInfo) {
		if (source != this)
			copyFrom(source, copyInfo);
	}

	/**
	 * The copy of this object for the copy operation, made once per operation.
	 */
	public Copyable copyOf(CopyInfo copyInfo) {
		return (Copyable) clone(copyInfo);
	}
}
