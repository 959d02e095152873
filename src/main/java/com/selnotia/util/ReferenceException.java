package com.selnotia.util;

/**
 * A reference to another book cannot be resolved.
 */
public class ReferenceException extends Exception {

	public ReferenceException() {
	}
}
