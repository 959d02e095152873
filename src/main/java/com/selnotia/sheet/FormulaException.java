package com.selnotia.sheet;

/**
 * A formula can't be read or is not supported.
 */
public class FormulaException extends com.selnotia.core.BookException {

	/** The formula text is not valid. */
	public static final short SYNTAX = 50;

	/** The formula uses something not supported. */
	public static final short UNSUPPORTED = 51;

	public FormulaException(short code) {
		super(code);
	}

	public FormulaException(Exception cause) {
		super(cause);
	}
}
