package com.selnotia.io;

/**
 * The characters of a string, as a text import reads them.
 */
public class StrReader extends com.selnotia.util.CharReader {

	public StrReader(String text) {
		super(text);
	}
}
