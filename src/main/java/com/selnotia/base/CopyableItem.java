package com.selnotia.base;

import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable;
import com.selnotia.util.Copyable2;
import com.selnotia.util.CopyableObject;

/**
 * A part of a copyable object that is copied with it: it makes the new instance for the copy
 * (newInstance) and fills it from its source (copy).
 */
public abstract class CopyableItem extends CopyableObject {

	protected CopyableItem() {
	}

	@Override
	public abstract Copyable newInstance(CopyInfo copyInfo);

	/** Copies the state of source into this item. */
	public void copy(Copyable source, CopyInfo copyInfo) {
		copyFrom(source, copyInfo);
	}

	@Override
	public void copy(Constraint source, CopyInfo copyInfo) {
		if (source != this)
			copy((Copyable) source, copyInfo);
	}

	@Override
	public Copyable2 createCopy(CopyInfo copyInfo) {
		Copyable copy = newInstance(copyInfo);
		copy.copy(this, copyInfo);
		return (Copyable2) copy;
	}
}
