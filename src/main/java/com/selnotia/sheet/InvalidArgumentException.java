package com.selnotia.sheet;

/**
 * An argument of a sheet operation is out of its range.
 */
public class InvalidArgumentException extends SheetException {

	public InvalidArgumentException(short code) {
		super(code);
	}

	public InvalidArgumentException() {
		super(com.selnotia.base.BaseException.INVALID_ARGUMENT);
	}
}
