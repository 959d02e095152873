package com.selnotia.base;

/**
 * The error of an operation of the model's base: it carries a short error code. It is one of
 * the unchecked errors of the book (BookException).
 */
public class BaseException extends com.selnotia.core.BookException {

	/** An argument is out of its range. */
	public static final short INVALID_ARGUMENT = 2;
	/** The object is not in a state the operation can work on. */
	public static final short UNEXPECTED_STATE = 16;
	/** An edit could not be made. */
	public static final short EDIT_FAILED = 18;

	public BaseException(short code) {
		super(code);
	}

	public BaseException(Exception cause) {
		super(cause);
	}
}
