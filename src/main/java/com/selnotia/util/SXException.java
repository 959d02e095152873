package com.selnotia.util;

/**
 * The error of a workbook operation, by its code; BookException is one (BAD_ARGUMENT is its
 * code 2, an argument out of range).
 */
public class SXException extends com.selnotia.core.BookException {
	public static final short BAD_ARGUMENT = 2;

	public SXException(short code) {
		super(code);
	}
}
