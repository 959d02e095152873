package com.selnotia.io;

/**
 * The characters of an encoded text being built for a record, such as the encoded path of a book
 * a workbook refers to: start begins it with its first character.
 */
public class ByteEncoder extends com.selnotia.util.TextBuffer {

	/** Starts a new text with c. */
	public void start(char c) {
		clear();
		append(c);
	}
}
