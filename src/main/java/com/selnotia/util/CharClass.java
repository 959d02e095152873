package com.selnotia.util;

/**
 * Classifies characters for parsing: digits, letters and spaces, with full-width forms folded to
 * their ASCII counterparts.
 */
public class CharClass {

	/** True for the digits that numbers are read from. */
	public boolean contains(int c) {
		return c >= '0' && c <= '9';
	}

	public boolean isLetter(int c) {
		return Character.isLetter(c);
	}

	public boolean isLetterOrDigit(int c) {
		return Character.isLetterOrDigit(c);
	}

	/** Letters beyond the basic Latin ones. */
	public boolean isExtendedLetter(int c) {
		return c > 0x7F && Character.isLetter(c);
	}

	public boolean isSpace(int c) {
		return c == ' ' || c == '\t' || c == '\u00a0' || c == '\u3000';
	}

	/** A full-width ASCII form as its ASCII character; any other character as it is. */
	public short fold(int c) {
		return (short) (c >= 0xFF01 && c <= 0xFF5E ? c - 0xFEE0 : c);
	}
}
