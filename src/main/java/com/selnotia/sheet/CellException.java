package com.selnotia.sheet;

/**
 * A cell could not take what an operation put into it (a paste onto part of an array formula or
 * of a merged area).
 */
public class CellException extends SheetException {

	/** Part of an array formula would change. */
	public static final short ARRAY_PART = 43;

	public CellException(short code) {
		super(code);
	}

	public CellException() {
		super(ARRAY_PART);
	}
}
