package com.selnotia.biff;

/**
 * The protection of a sheet does not allow an action.
 */
public class NotAllowedException extends com.selnotia.core.BookException {

	public NotAllowedException() {
		super((short) 30);
	}

	public NotAllowedException(short code) {
		super(code);
	}

	public NotAllowedException(Exception cause) {
		super(cause);
	}
}
