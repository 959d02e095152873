package com.selnotia.biff;

/**
 * The range holds part of something that may only change as a whole.
 */
public class LockedRangeException extends com.selnotia.core.BookException {

	/** Part of an array formula lies in the range. */
	public static final short ARRAY_PART = 70;

	public LockedRangeException(short code) {
		super(code);
	}

	public LockedRangeException(Exception cause) {
		super(cause);
	}
}
