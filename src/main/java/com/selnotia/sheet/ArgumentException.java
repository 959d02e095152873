package com.selnotia.sheet;

/**
 * An argument of a book operation (a sheet index or count, a protection setting) is out of its
 * range.
 */
public class ArgumentException extends SheetException {

	public ArgumentException(short code) {
		super(code);
	}
}
