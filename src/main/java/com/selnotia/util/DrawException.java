package com.selnotia.util;

/**
 * Drawing a shape could not go on, such as when its geometry can't be laid out; the painter
 * gives up on the shape and puts its transform back.
 */
public class DrawException extends XlsException {
	public DrawException(short code) {
		super(code);
	}
}
