package com.selnotia.core;

/**
 * The message table of the workbook's errors (through picture.Messages' resource table), and the
 * codes of the errors that carry their message this way.
 */
public class Messages extends com.selnotia.picture.Messages {
	/** A formula text longer than 8192 characters. */
	public static final short FORMULA_TOO_LONG = 53;
	/** The password does not open the file. */
	public static final short WRONG_PASSWORD = 33;
}
