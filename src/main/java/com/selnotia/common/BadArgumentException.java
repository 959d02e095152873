package com.selnotia.common;

/**
 * An argument of a sheet operation is out of its range.
 */
public class BadArgumentException extends com.selnotia.sheet.SheetException {

	public BadArgumentException() {
		super(com.selnotia.sheet.SheetException.OUT_OF_BOUNDS);
	}
}
