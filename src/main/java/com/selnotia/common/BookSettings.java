package com.selnotia.common;

import com.selnotia.core.Sheet2;

/**
 * The settings a new book of the engine is made with: the code page and locale of its module
 * (0 each for the defaults).
 */
public class BookSettings {

	private final int codePage;
	private final int localeId;

	public BookSettings() {
		this(0, 0);
	}

	public BookSettings(int codePage, int localeId) {
		this.codePage = codePage;
		this.localeId = localeId;
	}

	public int getCodePage() {
		return codePage;
	}

	public int getLocaleId() {
		return localeId;
	}

	/** The module (the session) the book lives in. */
	public Sheet2 createModule() {
		return new Sheet2(codePage, localeId);
	}
}
