package com.selnotia.util;

/**
 * A number format being edited for its owner: set from a pattern, and read back as the format.
 */
public class NumberFormatEdit implements NumberFormatView {

	private final Object owner;
	private NumberFormat record = new NumberFormat(0, false);

	public NumberFormatEdit(Object owner) {
		this.owner = owner;
	}

	/** Sets the format to pattern; false when the pattern is not a valid code. */
	public boolean setPattern(String pattern) {
		return record.applyPattern(null, new TextBuffer(pattern), null, null);
	}

	public NumberFormat getRecord() {
		return record;
	}

	/** Starts the edit from the code of an existing format. */
	public void setRecord(FormatWriter format) {
		record = new NumberFormat(0, false);
		if (format != null)
			setPattern(format.toString());
	}

	public String getFormatCode() {
		return record.toString();
	}

	/** Sets the format to the code; false when it is not a valid code, the format then unchanged. */
	public boolean setFormatCode(String code) {
		return setPattern(code);
	}
}
