package com.selnotia.util;

/**
 * A change that was refused: the value given can't be taken, and nothing was changed.
 */
public class AbortException extends XlsException {
	public AbortException() {
		super((short) 0);
	}
}
