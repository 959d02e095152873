package com.selnotia.sheet;

/**
 * A sheet operation failed: it carries a short error code, or wraps the runtime exception that
 * stopped the operation.
 */
public class SheetException extends Exception {

	/** A row or column lies outside the sheet. */
	public static final short OUT_OF_BOUNDS = 14;
	/** The sheet is protected. */
	public static final short PROTECTED = 28;

	private final short code;

	public SheetException(short code) {
		super("error " + code);
		this.code = code;
	}

	public SheetException(RuntimeException cause) {
		super(cause);
		this.code = 0;
	}

	public short getCode() {
		return code;
	}
}
