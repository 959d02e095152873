package com.selnotia.sheet;

/** What write settings are made from: the book's document properties. */
public interface StyleSheet {

	StyleEntry createEntry();
}
