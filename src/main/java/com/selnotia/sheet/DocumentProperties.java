package com.selnotia.sheet;

import com.selnotia.encryption.BuiltInPropertySet;
import com.selnotia.encryption.CustomPropertySet;

/**
 * The document properties of a workbook, built-in (title, author...) and custom; the property
 * sets are the book's own (BiffBook), the ones the file writers write. Write settings are made
 * from them.
 */
public class DocumentProperties implements StyleSheet {
	private final Workbook book;

	public DocumentProperties(Workbook book) {
		this.book = book;
	}

	public BuiltInPropertySet getBuiltIn() {
		return book.getBuiltInProperties();
	}

	public CustomPropertySet getCustom() {
		return book.getCustomProperties();
	}

	public StyleEntry createEntry() {
		return new StyleEntry(this);
	}

	/** A new, empty book in the same session that shares these properties. */
	public BookModel createModel() {
		return new Workbook(this, book.getModule(), false);
	}
}
