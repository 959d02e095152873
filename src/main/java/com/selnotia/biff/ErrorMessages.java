package com.selnotia.biff;

import com.selnotia.util.XlsException;

/**
 * Errors of operations on the cells of a book, with their messages in the book's resources.
 */
public final class ErrorMessages {

	/** A field named in the header of a criteria range is not a column of the list filtered. */
	public static final XlsException.ErrorDescriptor FIELD_NOT_FOUND =
		new XlsException.ErrorDescriptor(StringResources.class, 0x40000040, (short) 7);

	private ErrorMessages() {
	}
}
