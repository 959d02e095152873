package com.selnotia.core;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * How numbers are written in a locale: the decimal and group separators.
 */
public class Settings {

	public final char decimalSeparator;
	public final char groupSeparator;

	public Settings(Locale locale) {
		DecimalFormatSymbols s = DecimalFormatSymbols.getInstance(locale);
		decimalSeparator = s.getDecimalSeparator();
		groupSeparator = s.getGroupingSeparator();
	}
}
