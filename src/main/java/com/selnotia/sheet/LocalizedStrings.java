package com.selnotia.sheet;

import com.selnotia.util.ResourceTable;

/**
 * The strings a sheet starts its settings with in a language, such as its default header and
 * footer codes. The tables of this build hold no text, so each id gives an empty string.
 */
public class LocalizedStrings extends ResourceTable implements ResourceTable.StringSource {
	private static final int FIRST_ID = 1073741824;
	private static final LocalizedStrings shared = new LocalizedStrings();

	private LocalizedStrings() {
		super(computeDefaultFlags());
	}

	/** The strings of language, for a book's context. */
	public static LocalizedStrings getInstance(Object context, int language) {
		return shared;
	}

	@Override
	public String lookup(int id) {
		return findIndex(id, FIRST_ID) >= 0 ? "" : null;
	}

	public String getString(int id) {
		return lookup(id);
	}
}
