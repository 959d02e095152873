package com.selnotia.core;

import java.util.Locale;

/**
 * A separator character of formulas in a locale: between arguments, array items or array rows.
 */
public class Delimiter {

	public final short code;
	public final Locale locale;

	public Delimiter(Object environment, Locale locale, char code) {
		this.locale = locale;
		this.code = (short) code;
	}
}
