package com.selnotia.core;

import com.selnotia.biff.CopyContext;
import com.selnotia.util.Copyable;

/**
 * An object a session keeps once (SessionFactory); a copy of the session makes its own: createCopy
 * makes the new object, copyInto and copyFrom fill it.
 */
public abstract class SessionObject {
	private boolean copied;

	protected abstract CopyResult createCopy(CopyContext context);

	protected abstract void copyInto(com.selnotia.util.CopyTarget target, CopyContext context);

	/** Takes the state of the source; the base keeps whether the object was filled by a copy. */
	protected void copyFrom(Copyable source, CopyContext context, boolean checkPending) {
		copied = true;
	}

	/** The object was made by a copy of another session's. */
	public boolean isCopy() {
		return copied;
	}
}
