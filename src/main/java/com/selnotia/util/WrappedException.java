package com.selnotia.util;

/** An unchecked exception carrying a checked one out of code that may not declare it. */
public class WrappedException extends RuntimeException {

	public WrappedException(Throwable cause) {
		super(cause);
	}
}
