package com.selnotia.common;

/**
 * A part of a file could not be read into the book.
 */
public class ReadException extends com.selnotia.core.BookException {

	public ReadException(Exception cause) {
		super(cause);
	}
}
