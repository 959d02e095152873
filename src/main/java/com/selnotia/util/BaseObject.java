package com.selnotia.util;

/**
 * Base of the engine's plain value objects, which give their hash code from the values they hold.
 */
public abstract class BaseObject {

	@Override
	public abstract int hashCode();
}
