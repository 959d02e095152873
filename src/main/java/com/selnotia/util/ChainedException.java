package com.selnotia.util;

/** An exception that carries another as its cause; reading errors unwind a chain of them. */
public class ChainedException extends Exception {

	public ChainedException(String message, Throwable cause) {
		super(message, cause);
	}

	public ChainedException(Throwable cause) {
		super(cause);
	}
}
