package com.selnotia.core;

/** The characters of a text (a password) as an encoder reads them. */
public class TextChars {
	public final char[] chars;
	public final int length;

	public TextChars(String text) {
		chars = text.toCharArray();
		length = chars.length;
	}
}
