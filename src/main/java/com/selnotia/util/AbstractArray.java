package com.selnotia.util;

/**
 * Base of the engine's copyable objects. A copy is made in two steps: newInstance makes an empty
 * object of the same kind for the copy operation, and copy fills it from the source.
 */
public abstract class AbstractArray extends ArrayUtil implements Copyable2 {

	protected AbstractArray() {
	}

	/**
	 * Copy constructor: the subclass constructors copy their own state from source.
	 */
	protected AbstractArray(AbstractArray source, CopyInfo copyInfo) {
	}

	public abstract Copyable newInstance(CopyInfo copyInfo);

	/**
	 * Copies the state of source into this object. The base holds no state of its own; each
	 * subclass copies its fields and calls this.
	 */
	public void copy(Constraint source, CopyInfo copyInfo) {
	}

	/**
	 * A new instance for the copy operation, filled from this object. The copy stands for this
	 * object in the operation before it is filled, so that the objects copied with it refer to it.
	 */
	@Override
	public Constraint clone(CopyInfo copyInfo) {
		if (copyInfo == null)
			return copy(newInstance(null), null);
		copyInfo.begin();
		try {
			Copyable copy = newInstance(copyInfo);
			copyInfo.setCopied(this, copy);
			return copy(copy, copyInfo);
		}
		finally {
			copyInfo.end();
		}
	}

	private Constraint copy(Copyable copy, CopyInfo copyInfo) {
		if (copy != this)
			copy.copy(this, copyInfo);
		return copy;
	}
}
