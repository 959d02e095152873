package com.selnotia.sheet;

/**
 * The sheet is in a state that does not allow the operation.
 */
public class SheetStateException extends com.selnotia.core.BookException {

	public SheetStateException() {
		super((short) 1);
	}

	public SheetStateException(short code) {
		super(code);
	}

	public SheetStateException(Exception cause) {
		super(cause);
	}
}
