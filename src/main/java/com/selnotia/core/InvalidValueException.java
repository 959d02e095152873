package com.selnotia.core;

/**
 * A value read from a file is not valid.
 */
public class InvalidValueException extends RuntimeException {

	public InvalidValueException() {
	}
}
