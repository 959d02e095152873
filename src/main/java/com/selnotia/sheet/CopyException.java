package com.selnotia.sheet;

/**
 * A copy of cells failed.
 */
public class CopyException extends com.selnotia.core.BookException {

	public CopyException() {
		super((short) 1);
	}

	public CopyException(short code) {
		super(code);
	}

	public CopyException(Exception cause) {
		super(cause);
	}
}
