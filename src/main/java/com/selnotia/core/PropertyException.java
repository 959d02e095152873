package com.selnotia.core;

/**
 * A property of a format cannot take the value given.
 */
public class PropertyException extends RuntimeException {

	public PropertyException() {
	}
}
