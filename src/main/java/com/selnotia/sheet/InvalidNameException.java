package com.selnotia.sheet;

/**
 * A sheet or defined name is not valid.
 */
public class InvalidNameException extends com.selnotia.core.BookException {

	/** The name breaks the naming rules. */
	public static final short INVALID_NAME = 60;

	/** The name is empty. */
	public static final short EMPTY_NAME = 61;

	/** The name is not valid. */
	public static final short INVALID = 62;

	public InvalidNameException(short code) {
		super(code);
	}

	public InvalidNameException(Exception cause) {
		super(cause);
	}
}
