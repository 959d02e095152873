package com.selnotia.core;

import com.selnotia.biff.CopyContext;
import com.selnotia.util.ArrayUtil;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable;

/**
 * Base of small value objects of the book copied within a CopyContext: newInstance makes the
 * copy, and copy fills it from the source.
 */
public abstract class CopyBase extends ArrayUtil implements Instance {

	public abstract Instance newInstance(CopyContext context);

	public abstract void copy(Copyable source, CopyContext context);

	public Copyable newInstance(CopyInfo copyInfo) {
		return newInstance(Replicable.toContext(copyInfo));
	}

	public void copy(Constraint source, CopyInfo copyInfo) {
		copy((Copyable) source, Replicable.toContext(copyInfo));
	}
}
