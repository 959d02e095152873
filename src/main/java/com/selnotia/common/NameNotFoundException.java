package com.selnotia.common;

/**
 * A name used by an operation is not defined in the book.
 */
public class NameNotFoundException extends com.selnotia.sheet.SheetException {

	/** The code of the error. */
	public static final short NAME_NOT_FOUND = 36;

	public NameNotFoundException() {
		super(NAME_NOT_FOUND);
	}
}
