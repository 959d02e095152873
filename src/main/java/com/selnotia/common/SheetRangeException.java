package com.selnotia.common;

/**
 * A sheet index, or a range of sheets, lies outside the sheets of the book.
 */
public class SheetRangeException extends com.selnotia.sheet.SheetException {

	public SheetRangeException() {
		super(com.selnotia.sheet.SheetException.OUT_OF_BOUNDS);
	}
}
