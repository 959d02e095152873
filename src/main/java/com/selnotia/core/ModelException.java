package com.selnotia.core;

/**
 * An object does not fit the model it is added to.
 */
public class ModelException extends Exception {

	public ModelException() {
	}
}
