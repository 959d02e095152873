package com.selnotia.sheet.pivot;

import java.util.HashMap;
import java.util.Locale;

/**
 * The texts pivot tables are given in a book's language: the base name of a new pivot table
 * (numbered after it: PivotTable1, PivotTable2, ...).
 */
public class PivotStrings {

	/** The base name of a new pivot table. */
	public static final int TABLE_NAME = 1073741825;

	private static final PivotStrings ENGLISH = new PivotStrings();

	private final HashMap<Integer, String> texts = new HashMap<Integer, String>();

	private PivotStrings() {
		texts.put(TABLE_NAME, "PivotTable");
	}

	/** The texts for the locale of a book; this build has the English ones. */
	public static PivotStrings forBook(Locale locale) {
		return ENGLISH;
	}

	/** The text of id, or null for an id the table has no text for. */
	public String get(int id) {
		return texts.get(id);
	}
}
