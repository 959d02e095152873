package com.selnotia.book;

/**
 * The shared state fonts are made in (the session state a book's fonts belong to).
 */
public class FontSource extends com.selnotia.core.Sheet2 {

	public FontSource() {
	}
}
