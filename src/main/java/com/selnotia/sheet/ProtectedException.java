package com.selnotia.sheet;

/**
 * The protection of the sheet does not allow the action asked for.
 */
public class ProtectedException extends SheetException {

	public ProtectedException() {
		super(ProtectionException.NOT_ALLOWED);
	}

	public ProtectedException(short code) {
		super(code);
	}
}
