package com.selnotia.util;

/**
 * Classifies characters for parsing: digits, letters and spaces.
 */
public class CharClass {

	/** True for the digits that numbers are read from. */
	public boolean contains(char c) {
		return c >= '0' && c <= '9';
	}

	public boolean isLetter(char c) {
		return Character.isLetter(c);
	}

	public boolean isSpace(char c) {
		return c == ' ' || c == '\t' || c == '\u00a0' || c == '\u3000';
	}
}
