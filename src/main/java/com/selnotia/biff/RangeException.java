package com.selnotia.biff;

/**
 * A range is not valid for the operation.
 */
public class RangeException extends com.selnotia.core.BookException {

	/** The range would reach past the sheet. */
	public static final short TOO_LARGE = 71;

	/** The cells that would be pushed off the sheet are not empty. */
	public static final short REASON = 72;

	/** The ranges lie on different sheets. */
	public static final short SHEET_MISMATCH = 73;

	/** The operation can't work on the range. */
	public static final short UNSUPPORTED = 74;

	/** The range operation failed. */
	public static final short ERROR_CODE = 75;

	public RangeException(short code) {
		super(code);
	}

	public RangeException(Exception cause) {
		super(cause);
	}
}
