package com.selnotia.core;

import com.selnotia.biff.CopyContext;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable;
import com.selnotia.util.IdentityConstraint;

/**
 * Base of the book's shared, copyable context objects. A copy runs in two steps within one
 * CopyContext: newInstance(CopyContext) makes the new object, copy fills it from its source.
 */
public abstract class Replicable extends CacheOwner implements Instance, IdentityConstraint {

	protected Replicable() {
	}

	protected Replicable(Replicable source, CopyContext copyInfo) {
		super(source.getLocaleId(), source.getLocale());
	}

	protected abstract Instance newInstance(CopyContext copyInfo);

	/**
	 * Copies the state of source; the base holds none that a copy takes over.
	 */
	protected void copy(Copyable source, CopyContext copyInfo) {
	}

	/** The copy context of a copy operation; a plain CopyInfo gets a fresh context. */
	protected static CopyContext toContext(CopyInfo copyInfo) {
		return copyInfo instanceof CopyContext ? (CopyContext) copyInfo : new CopyContext();
	}

	public Copyable newInstance(CopyInfo copyInfo) {
		return newInstance(toContext(copyInfo));
	}

	public void copy(Constraint source, CopyInfo copyInfo) {
		copy((Copyable) source, toContext(copyInfo));
	}

	public Constraint clone(CopyInfo copyInfo) {
		CopyContext context = toContext(copyInfo);
		Instance copy = newInstance(context);
		copy.copy(this, context);
		return copy;
	}

	public boolean isEmpty() {
		return false;
	}
}
