package com.selnotia.biff;

/**
 * A drawn object refused an edit (its text or format) that the user tried.
 */
public class EditRejectedException extends com.selnotia.util.XlsException {
	private static final long serialVersionUID = 1L;

	/** The object takes no edit of its contents. */
	public static final short REJECTED_EDIT = 1;

	public EditRejectedException(short reason) {
		super(reason);
	}
}
