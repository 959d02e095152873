package com.selnotia.sheet;

/**
 * A name is already taken.
 */
public class DuplicateNameException extends com.selnotia.core.BookException {

	/** Another sheet has the name. */
	public static final short DUPLICATE_NAME = 63;

	/** The name is already defined. */
	public static final short DUPLICATE = 64;

	public DuplicateNameException(short code) {
		super(code);
	}

	public DuplicateNameException(Exception cause) {
		super(cause);
	}
}
