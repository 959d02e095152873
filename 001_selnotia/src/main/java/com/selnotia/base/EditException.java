package com.selnotia.base;

/**
 * An edit of the model (insert, delete, move or copy of cells) could not be made.
 */
public class EditException extends BaseException {

	public EditException() {
		super(EDIT_FAILED);
	}

	public EditException(short code) {
		super(code);
	}
}
