package com.selnotia.util;

/**
 * Base of copyable objects whose copy is made by createCopy and filled by copyFrom.
 */
public abstract class CopyableObject extends AbstractArray {

	protected CopyableObject() {
	}

	protected CopyableObject(CopyableObject source, CopyInfo copyInfo) {
		super(source, copyInfo);
	}

	/** A new object of this kind for the copy operation. */
	public abstract Copyable2 createCopy(CopyInfo copyInfo);

	/**
	 * Copies the state of source into this object; the base holds none. Subclasses copy their own
	 * fields and call this.
	 */
	public void copyFrom(Constraint source, CopyInfo copyInfo) {
	}

	@Override
	public Copyable newInstance(CopyInfo copyInfo) {
		return createCopy(copyInfo);
	}

	@Override
	public void copy(Constraint source, CopyInfo copyInfo) {
		if (source != this)
			copyFrom(source, copyInfo);
	}
}
