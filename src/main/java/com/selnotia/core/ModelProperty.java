package com.selnotia.core;

import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;

/**
 * A property of a model object that is a value: copied from another one of its kind and compared
 * with it, 0 when the two are the same.
 */
public abstract class ModelProperty extends com.selnotia.util.AbstractArray implements Instantiable {

	public abstract Instantiable newInstance(CopyInfo copyInfo);

	public abstract int compare(Constant source);

	public abstract void copy(Constant source, CopyInfo copyInfo);

	@Override
	public void copy(Constraint source, CopyInfo copyInfo) {
		copy((Constant) source, copyInfo);
	}

	@Override
	public int compare(Constraint other) {
		return other instanceof Constant ? compare((Constant) other) : 1;
	}
}
