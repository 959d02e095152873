package com.selnotia.util;

/**
 * A change to the options of an object was refused.
 */
public class ChangeException extends XlsException {

	public ChangeException(XlsException.ErrorDescriptor descriptor) {
		super(descriptor);
	}

	public ChangeException(short code) {
		super(code);
	}
}
