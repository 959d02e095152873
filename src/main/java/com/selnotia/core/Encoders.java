package com.selnotia.core;

/** The text encoders of the code pages a book's texts are written in. */
public final class Encoders {
	private Encoders() {
	}

	/** The encoder of the book's code page (Windows Latin 1 for the western locales). */
	public static TextEncoder forContext(com.selnotia.util.CacheOwner context) {
		return new TextEncoder(java.nio.charset.Charset.forName("windows-1252"));
	}
}
