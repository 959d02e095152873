package com.selnotia.book;

/**
 * A text read character by character, as the scanners of format codes read it.
 */
public class InputStreamN extends java.io.StringReader {
	private final String text;

	public InputStreamN(String text) {
		super(text != null ? text : "");
		this.text = text != null ? text : "";
	}

	/** The whole text. */
	public String getText() {
		return text;
	}

	@Override
	public String toString() {
		return text;
	}
}
