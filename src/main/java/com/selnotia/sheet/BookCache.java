package com.selnotia.sheet;

/**
 * The caches of one workbook (formatted values, parsed texts), in the locale of the book's
 * module.
 */
public class BookCache extends com.selnotia.util.CacheOwner {
	final Workbook book;

	public BookCache(Workbook book) {
		super(0, book.getModule() != null ? book.getModule().getLocale() : java.util.Locale.getDefault());
		this.book = book;
	}
}
