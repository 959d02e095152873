package com.selnotia.core;

/**
 * Reads the codes of a header or footer text a character at a time: next gives 0 past the end;
 * parseInt and parseHex read a number at the position into value.
 */
public class TextScanner {
	private String text = "";
	public int position;
	public int value;

	public TextScanner() {
	}

	public TextScanner(String text) {
		setText(text);
	}

	public void setText(String text) {
		this.text = text != null ? text : "";
		position = 0;
	}

	public char next() {
		if (position < text.length())
			return text.charAt(position++);
		position++;
		return 0;
	}

	public void back() {
		if (position > 0)
			position--;
	}

	public char peek() {
		return position < text.length() ? text.charAt(position) : 0;
	}

	public int remaining() {
		return Math.max(0, text.length() - position);
	}

	public String substring(int start, int length) {
		return text.substring(start, Math.min(text.length(), start + length));
	}

	/** Reads a signed decimal number; false, with the position kept, when there is none. */
	public boolean parseInt() {
		return parse(10, true);
	}

	/** Reads a hexadecimal number of up to six digits; false when there is none. */
	public boolean parseHex() {
		return parse(16, false);
	}

	private boolean parse(int radix, boolean signed) {
		int start = position, i = position;
		boolean negative = false;
		if (signed && i < text.length() && (text.charAt(i) == '+' || text.charAt(i) == '-'))
			negative = text.charAt(i++) == '-';
		int digits = i, result = 0;
		while (i < text.length() && Character.digit(text.charAt(i), radix) >= 0 && (radix != 16 || i - digits < 6))
			result = result * radix + Character.digit(text.charAt(i++), radix);
		if (i == digits) {
			position = start;
			return false;
		}
		position = i;
		value = negative ? -result : result;
		return true;
	}
}
