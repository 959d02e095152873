package com.selnotia.book;

/**
 * A file is not a valid workbook package: a part it needs is missing or malformed.
 */
public class InvalidFileException extends com.selnotia.core.BookException {

	/** The file is invalid (code 11, a damaged file). */
	public InvalidFileException() {
		super((short) 11);
	}
}
