package com.selnotia.sheet;

/**
 * A row or column range is not valid for the operation.
 */
public class CellRangeException extends com.selnotia.core.BookException {

	public CellRangeException() {
		super((short) 1);
	}

	public CellRangeException(short code) {
		super(code);
	}

	public CellRangeException(Exception cause) {
		super(cause);
	}
}
