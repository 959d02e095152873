package com.selnotia.util;

import com.selnotia.core.ArrayFormula;

/**
 * A text buffer that formatted values are written into: numbers, dates, labels and the results
 * of searches and filters.
 */
public class LocaleInfo extends TextBuffer {

	public LocaleInfo() {
	}

	public LocaleInfo(String text) {
		super(text);
	}

	public void appendInt(int value) {
		append(value);
	}

	public void appendAll(ArrayFormula text) {
		append(text);
	}

	/**
	 * Turns the text into a string literal: in double quotes, each double quote doubled.
	 */
	public void emitString() {
		String text = toString();
		clear();
		append('"');
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '"')
				append('"');
			append(c);
		}
		append('"');
	}

	/**
	 * Drops the spaces and control characters at both ends of the text.
	 */
	public void normalize() {
		int start = 0, end = count;
		while (start < end && chars[start] <= ' ')
			start++;
		while (end > start && chars[end - 1] <= ' ')
			end--;
		System.arraycopy(chars, start, chars, 0, end - start);
		count = end - start;
	}

	/**
	 * A copy of the text, for the caller to keep.
	 */
	public TextBuffer toText() {
		return new TextBuffer(this);
	}
}
