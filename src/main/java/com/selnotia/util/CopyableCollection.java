package com.selnotia.util;

/**
 * A copyable object holding others, which can take over the contents of another of its kind.
 */
public abstract class CopyableCollection extends AbstractArray {

	/** Takes over the contents of source, copied as the copy operation says. */
	public void assign(Constraint source, CopyInfo copyInfo) {
		copy(source, copyInfo);
	}
}
