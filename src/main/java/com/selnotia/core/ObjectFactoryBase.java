package com.selnotia.core;

/**
 * The base of the factories that make the objects of a drawing: a factory is shared by the copies
 * of what it made, not copied.
 */
public abstract class ObjectFactoryBase extends com.selnotia.util.AbstractArray {

	@Override
	public com.selnotia.util.Copyable newInstance(com.selnotia.util.CopyInfo copyInfo) {
		return this;
	}
}
