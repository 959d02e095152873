package com.selnotia.util;

/**
 * A number format as an option of an object shows it for editing: its code, which can be read and
 * set.
 */
public interface NumberFormatView {

	String getFormatCode();

	/** Sets the code; false when it is not a valid format code, the format then unchanged. */
	boolean setFormatCode(String code);
}
