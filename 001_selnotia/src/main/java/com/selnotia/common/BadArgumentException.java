package com.selnotia.common;

/**
 * An argument of a sheet operation is out of its range.
 */
public class BadArgumentException extends Exception {

	public BadArgumentException() {
	}
}
