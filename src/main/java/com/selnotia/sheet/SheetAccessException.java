package com.selnotia.sheet;

/**
 * The cell can't be written.
 */
public class SheetAccessException extends com.selnotia.core.BookException {

	public SheetAccessException() {
		super((short) 1);
	}

	public SheetAccessException(short code) {
		super(code);
	}

	public SheetAccessException(Exception cause) {
		super(cause);
	}
}
