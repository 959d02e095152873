package com.selnotia.sheet;

/**
 * An entry that must be a formula is not one.
 */
public class XmlFormatException extends com.selnotia.core.BookException {

	/** The text is no valid formula. */
	public static final short INVALID_FORMULA = 52;

	public XmlFormatException(short code) {
		super(code);
	}

	public XmlFormatException(Exception cause) {
		super(cause);
	}
}
