package com.selnotia.util;

import java.text.Collator;
import java.util.Locale;

/**
 * Compares texts in the collation order of a locale.
 */
public class TextComparator {

	private final Collator collator;

	public TextComparator(Locale locale) {
		collator = Collator.getInstance(locale);
	}

	/**
	 * Compares length1 characters of a with length2 characters of b; ignoreCase compares letters
	 * regardless of case.
	 */
	public int compare(char[] a, int length1, char[] b, int length2, boolean ignoreCase) {
		synchronized (collator) {
			collator.setStrength(ignoreCase ? Collator.SECONDARY : Collator.TERTIARY);
			return collator.compare(new String(a, 0, length1), new String(b, 0, length2));
		}
	}
}
