package com.selnotia.sheet;

/**
 * The operation needs another kind of sheet.
 */
public class SheetTypeException extends com.selnotia.core.BookException {

	/** The sheet is not a worksheet. */
	public static final short NOT_A_WORKSHEET = 65;

	public SheetTypeException(short code) {
		super(code);
	}

	public SheetTypeException(Exception cause) {
		super(cause);
	}
}
