package com.selnotia.book;

/**
 * A scanner over the code of a number format (its "font" of sections and tokens), read from a
 * text stream in the locale of a book's context.
 */
public class Font extends com.selnotia.util.StringParser {
	private final String code;

	public Font(com.selnotia.util.CacheOwner context, InputStreamN in) {
		super(context);
		this.code = in.getText();
	}

	/** The code scanned. */
	@Override
	public String toString() {
		return code;
	}
}
