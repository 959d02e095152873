package com.selnotia.util;

/**
 * An error met in the records of a file or the references they hold.
 */
public class RecordException extends XlsException {

	public RecordException() {
		this(ParseError.fallbackType);
	}

	public RecordException(ErrorDescriptor descriptor) {
		super(descriptor);
	}
}
