package com.selnotia.util;

/**
 * A text buffer that names, paths and header texts are built in.
 */
public class TextBuilder extends TextBuffer {

	public TextBuilder() {
	}

	public TextBuilder(int capacity) {
		super(capacity);
	}

	public TextBuilder(String text) {
		super(text);
	}

	/** The last character, or 0 when the text is empty. */
	public char lastChar() {
		return count > 0 ? chars[count - 1] : 0;
	}

	/** Appends length characters of text from start. */
	public void appendRange(String text, int start, int length) {
		append(text.substring(start, start + length));
	}

	/** The number of characters built so far. */
	public int segmentCount() {
		return count;
	}
}
