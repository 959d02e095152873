package com.selnotia.util;

/**
 * A number format being edited for its owner: set from a pattern, and read back as the format.
 */
public class NumberFormatEdit {

	private final Object owner;
	private final FormatWriter record = new FormatWriter();

	public NumberFormatEdit(Object owner) {
		this.owner = owner;
	}

	/** Sets the format to pattern; false when the pattern is not a valid code. */
	public boolean setPattern(String pattern) {
		return record.applyPattern(null, new TextBuffer(pattern), null, null);
	}

	public FormatWriter getRecord() {
		return record;
	}
}
