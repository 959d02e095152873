package com.selnotia.sheet;

/**
 * An edit would cut a merged area or a range that must stay whole.
 */
public class MergedRangeException extends com.selnotia.core.BookException {

	public MergedRangeException() {
		super((short) 1);
	}

	public MergedRangeException(short code) {
		super(code);
	}

	public MergedRangeException(Exception cause) {
		super(cause);
	}
}
