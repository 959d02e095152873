package com.selnotia.util;

import java.util.Locale;

/**
 * The collator of a context's locale.
 */
public class TextCollator extends TextComparator {

	public TextCollator(Locale locale) {
		super(locale);
	}
}
