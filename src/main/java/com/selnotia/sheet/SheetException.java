package com.selnotia.sheet;

/**
 * A sheet operation failed: it carries a short error code, or wraps the runtime exception that
 * stopped the operation. It is the engine's XlsException under the sheet's name.
 */
public class SheetException extends com.selnotia.util.XlsException {

	/** A row or column lies outside the sheet. */
	public static final short OUT_OF_BOUNDS = 14;
	/** The sheet is protected. */
	public static final short PROTECTED = 28;

	public SheetException(short code) {
		super(code);
	}

	public SheetException(RuntimeException cause) {
		super(cause);
	}

	/** A failure of input or output behind the operation. */
	public SheetException(Exception cause) {
		super(cause);
	}
}
