package com.selnotia.util;

import com.selnotia.biff.CopyContext;
import com.selnotia.core.Replicable;

/**
 * The base of objects copied by their own steps: newCopy makes the object of the copy, copyFrom
 * fills it from its source. The objects an owner keeps resolve to the copy of their owner, which
 * the owner's copy registers (setOwnerCopy) before its parts are copied.
 */
public abstract class ReusableBase extends Replicable implements Reusable {

	/** The key under which a copy operation keeps the copy of the owner whose parts it copies. */
	private static final Object OWNER = new Object();

	/** The object this one was copied from; null for an original. */
	protected Reusable origin;

	/** Makes the object of the copy. */
	protected abstract Replicable newCopy(CopyContext context);

	/** The copy of a Replicable is made by newCopy. */
	@Override
	protected com.selnotia.core.Instance newInstance(CopyContext context) {
		return newCopy(context);
	}

	/** ... and filled by copyFrom. */
	@Override
	protected void copy(Copyable source, CopyContext context) {
		copyFrom((Reusable) source, context);
	}

	/** Fills this object from src; the base keeps where it came from. */
	protected void copyFrom(Reusable src, CopyContext context) {
		origin = src;
	}

	/** Fills target (an object of this one's kind) from this object. */
	public void copyTo(Reusable target, CopyContext context) {
		((ReusableBase) target).copyFrom(this, context);
	}

	/** copy stands for the owner whose parts the copy operation copies from now on. */
	protected static void setOwnerCopy(CopyContext context, Object copy) {
		context.getReferenceMapper().mapReference(OWNER, copy, null);
	}

	/**
	 * What stands for this object in the copy: the object mapped to it, else the copy of the owner
	 * whose parts are being copied, else this object itself.
	 */
	public Object resolve(CopyContext context) {
		if (context == null)
			return this;
		Object mapped = context.getReferenceMapper().getMapped(this);
		if (mapped != null)
			return mapped;
		Object owner = context.getReferenceMapper().getMapped(OWNER);
		return owner != null ? owner : this;
	}
}
