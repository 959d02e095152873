package com.selnotia.sheet;

/**
 * The operation is not possible on what it was asked for (a shape of a type that can't be made).
 */
public class InvalidOperationException extends SheetException {

	/** The code of the error. */
	public static final short INVALID_OPERATION = 17;

	public InvalidOperationException() {
		super(INVALID_OPERATION);
	}
}
