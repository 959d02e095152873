package com.selnotia.sheet;

/**
 * The password of a protected file is missing or wrong.
 */
public class PasswordException extends com.selnotia.core.BookException {

	public PasswordException(short code) {
		super(code);
	}

	public PasswordException(Exception cause) {
		super(cause);
	}
}
