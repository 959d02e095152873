package com.selnotia.core;

/**
 * A value of the model that makes copies of itself for a copy operation.
 */
public interface ValueCopy extends ValueObject {

	/** A new value with the settings of this one. */
	ValueCopy copyValue(com.selnotia.biff.CopyContext context);
}
