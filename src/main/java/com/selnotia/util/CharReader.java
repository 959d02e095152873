package com.selnotia.util;

/**
 * The characters of a text read one at a time, from the start again after reset: the input of a
 * CSV import, which reads it twice. read gives 0 at the end of the text.
 */
public class CharReader {

	private CharSequence text;
	private int position;

	public CharReader(CharSequence text) {
		this.text = text != null ? text : "";
	}

	protected CharReader() {
		this("");
	}

	/** Reads text from its start from now on. */
	protected void setText(CharSequence text) {
		this.text = text != null ? text : "";
		position = 0;
	}

	/** The next character, or 0 at the end. */
	public int read() {
		return position < text.length() ? text.charAt(position++) : 0;
	}

	public void reset() {
		position = 0;
	}

	public void close() {
		position = text.length();
	}
}
