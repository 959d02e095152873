package com.selnotia.sheet;

/**
 * A range asked for holds locked cells of a protected sheet.
 */
public class LockException extends SheetException {

	public LockException() {
		super(ProtectionException.CELL_LOCKED);
	}

	public LockException(short code) {
		super(code);
	}
}
