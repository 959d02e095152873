package com.selnotia.sheet;

/**
 * What write settings and new books are made from: the book's document properties.
 */
public interface StyleSheet {

	StyleEntry createEntry();

	/** A new book made from this style sheet, as a view makes one it is given none for. */
	BookModel createModel();
}
