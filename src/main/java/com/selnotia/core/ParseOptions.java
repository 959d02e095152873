package com.selnotia.core;

import com.selnotia.util.CalendarSystem;
import com.selnotia.util.Defaults;

import java.util.Locale;

/**
 * How formulas are read and written: the locale of function names, the separators of arguments,
 * array items and array rows, and the number settings numbers are read with. Formulas in files
 * and through the API use the invariant form: English names, ',' between arguments and items,
 * ';' between array rows and '.' as the decimal point.
 */
public class ParseOptions {

	public final Locale locale;
	/** The locale id of the language messages and names are written in. */
	public final int language;
	/** The list separator; empty for the default separators. */
	public final String listSeparator;
	public final Delimiter argSeparator;
	public final Delimiter arrayItemSeparator;
	public final Delimiter arrayRowSeparator;
	public final char[] argSeparatorChars;
	public final CalendarSystem numberFormat;

	/** The invariant options. */
	public ParseOptions(Object environment) {
		this.locale = Locale.US;
		this.language = Defaults.localeId("en", "US", (short) 0);
		this.listSeparator = ",";
		this.argSeparator = new Delimiter(environment, locale, ',');
		this.arrayItemSeparator = new Delimiter(environment, locale, ',');
		this.arrayRowSeparator = new Delimiter(environment, locale, ';');
		this.argSeparatorChars = new char[] { ',' };
		this.numberFormat = new CalendarSystem(language, locale);
	}
}
