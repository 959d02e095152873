package com.selnotia.util;

/**
 * A value that an operation cannot take.
 */
public class ValueException extends XlsException {

	public ValueException(ErrorDescriptor descriptor) {
		super(descriptor);
	}
}
