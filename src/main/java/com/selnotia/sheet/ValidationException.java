package com.selnotia.sheet;

/**
 * A value entered into a cell does not pass the data validation of the cell. The code tells
 * whether the validation has an error message of its own for the user (HAS_MESSAGE) or not.
 */
public class ValidationException extends SheetException {

	/** The validation has an error message (title and text) of its own. */
	public static final short HAS_MESSAGE = 40;
	/** The validation has no error message; the default one is shown. */
	public static final short NO_MESSAGE = 41;

	public ValidationException() {
		this(NO_MESSAGE);
	}

	public ValidationException(short code) {
		super(code);
	}

	public boolean hasMessage() {
		return getCode() == HAS_MESSAGE;
	}
}
