package com.selnotia.sheet;

/**
 * A protected sheet or book refused an edit.
 */
public class ProtectionException extends com.selnotia.biff.NotAllowedException {

	/** A locked cell lies in the range. */
	public static final short CELL_LOCKED = 30;

	/** The protection allows no such action. */
	public static final short NOT_ALLOWED = 31;

	/** Shapes lie over the cells that a copy onto itself would move. */
	public static final short OVERLAPPED = 32;

	/** The sheet is protected. */
	public static final short PROTECTED = 28;

	/** The password does not match. */
	public static final short WRONG_PASSWORD = 33;

	public ProtectionException(short code) {
		super(code);
	}

	public ProtectionException(Exception cause) {
		super(cause);
	}
}
