package com.selnotia.core;

import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;
import com.selnotia.util.CopyableObject;

/**
 * The base of the objects a book shares by value (ConstObject): a copy is made by createInstance
 * and filled by copy from its source.
 */
public abstract class SharedConst extends CopyableObject implements ConstObject {

	/** A new, empty object of this kind for a copy. */
	public abstract CopyableObject createInstance(CopyInfo info);

	public abstract int compare(ConstObject other, CopyInfo info);

	@Override
	public Copyable2 createCopy(CopyInfo info) {
		return createInstance(info);
	}

	/** Fills this object from source; the subclasses copy their fields and call this. */
	public void copy(ConstObject source, CopyInfo info) {
		super.copyFrom(source, info);
	}

	@Override
	public void copyFrom(Constraint source, CopyInfo info) {
		copy((ConstObject) source, info);
	}

	/** Equal in value to another shared object of its kind. */
	public boolean sameAs(ConstObject other) {
		return other != null && other.getClass() == getClass() && compare(other, (CopyInfo) null) == 0;
	}
}
