package com.selnotia.sheet;

/**
 * A range operation got ranges it can't work with.
 */
public class CalcException extends com.selnotia.core.BookException {

	/** The operation failed. */
	public static final short CODE = 40;

	/** The operation needs a single area. */
	public static final short MULTIPLE_AREAS = 41;

	/** The operation needs a single cell. */
	public static final short SINGLE_CELL_REQUIRED = 42;

	/** Source and target differ in size. */
	public static final short SIZE_MISMATCH = 43;

	/** Too many ranges are selected. */
	public static final short TOO_MANY_RANGES = 44;

	/** Too many sheets are selected. */
	public static final short TOO_MANY_SHEETS = 45;

	public CalcException() {
		super((short) 40);
	}

	public CalcException(short code) {
		super(code);
	}

	public CalcException(Exception cause) {
		super(cause);
	}
}
