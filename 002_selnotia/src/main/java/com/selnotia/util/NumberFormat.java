package com.selnotia.util;

/**
 * A number format of a book as its format table keeps it: a FormatWriter with the category it
 * was made for.
 */
public class NumberFormat extends FormatWriter {

	private final int category;

	public NumberFormat(int category, boolean builtIn) {
		super(category, builtIn);
		this.category = category;
	}

	public int getCategory() {
		return category;
	}

	/** Sets the format code; false, and the format unchanged, when the code is not valid. */
	public boolean setFormatCode(String code) {
		return applyPattern(null, new TextBuffer(code), null, null);
	}
}
