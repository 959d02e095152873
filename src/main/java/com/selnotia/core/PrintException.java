package com.selnotia.core;

/**
 * Printing cannot start: there is nothing to print.
 */
public class PrintException extends BookException {
	/** The sheet has no range to print. */
	public static final short NO_RANGES = 1;

	public PrintException(short code) {
		super(code);
	}
}
