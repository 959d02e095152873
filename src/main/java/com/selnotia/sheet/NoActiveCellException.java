package com.selnotia.sheet;

/**
 * The selection has no active cell.
 */
public class NoActiveCellException extends SheetException {

	public NoActiveCellException() {
		super((short) 14);
	}
}
