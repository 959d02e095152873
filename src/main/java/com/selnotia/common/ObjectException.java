package com.selnotia.common;

/**
 * An object cannot be put on or taken off a drawing (its anchor or kind is not valid there).
 */
public class ObjectException extends com.selnotia.core.BookException {

	public ObjectException(short code) {
		super(code);
	}
}
