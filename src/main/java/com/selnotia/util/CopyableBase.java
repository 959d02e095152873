package com.selnotia.util;

/**
 * Base of an object copied in two steps its subclass gives: a new, empty object of the class
 * (createCopy), then the contents of the source copied into it (copyContents, through copyFrom,
 * which a subclass extends to copy state beyond its contents).
 */
public abstract class CopyableBase extends AbstractArray {

	protected CopyableBase() {
	}

	/** A new object of the class, to become a copy of this one. */
	protected abstract Copyable2 createCopy(CopyInfo copyInfo);

	/** Copies the contents of source, of the same class, into this object. */
	protected abstract void copyContents(Constraint source, CopyInfo copyInfo);

	/**
	 * Copies source into this object: its contents. prepare is set when this object was just made
	 * to be the copy (newInstance then copy), clear when an existing object takes the values.
	 */
	protected void copyFrom(Copyable source, CopyInfo copyInfo, boolean prepare) {
		copyContents(source, copyInfo);
	}

	@Override
	public Copyable newInstance(CopyInfo copyInfo) {
		return createCopy(copyInfo);
	}

	@Override
	public void copy(Constraint source, CopyInfo copyInfo) {
		if (source != this)
			copyFrom((Copyable) source, copyInfo, false);
	}
}
