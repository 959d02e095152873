package com.selnotia.util;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * The settings of a locale that reading and writing values depend on: its calendar, its decimal,
 * group and list separators, whether it measures in metric units, and its number style.
 */
public class CalendarSystem {

	/** The calendar: 0 Gregorian, 6 the Taiwan era calendar, 8 the Japanese eras. */
	public short calendarType;
	public CharValue decimalSep;
	public CharValue groupSep;
	public CharValue listSepChar;
	/** The separators of the locale, decimal, group and list, or null for the defaults. */
	public String separators;
	/** A format pattern that values follow, or null. */
	public String formatPattern;
	public boolean metric;
	/** Style flags for numbers written in this locale. */
	public int numberStyle;
	public final int localeId;

	public CalendarSystem(int localeId, Locale locale) {
		this.localeId = localeId;
		DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(locale);
		char decimal = symbols.getDecimalSeparator();
		char group = symbols.getGroupingSeparator();
		char list = decimal == ',' ? ';' : ',';
		decimalSep = new CharValue(null, decimal);
		groupSep = new CharValue(null, group);
		listSepChar = new CharValue(null, list);
		separators = "" + decimal + group + list;
		String country = locale.getCountry();
		metric = !("US".equals(country) || "LR".equals(country) || "MM".equals(country));
	}
}
