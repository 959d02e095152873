package com.selnotia.base;

/**
 * An edit of the model (insert, delete, move or copy of cells) could not be made.
 */
public class EditException extends BaseException {
	/** The cell is locked on its protected sheet. */
	public static final short LOCKED_CELL = 19;
	/** The structure of the book is locked. */
	public static final short LOCKED_BOOK = 20;

	public EditException() {
		super(EDIT_FAILED);
	}

	public EditException(short code) {
		super(code);
	}
}
