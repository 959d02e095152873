package com.selnotia.sheet;

/** The write settings a StyleSpec makes from the book's document properties. */
public class StyleEntry extends WriteSettings {

	public StyleEntry(DocumentProperties properties) {
		super(properties);
	}
}
