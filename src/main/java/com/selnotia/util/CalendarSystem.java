package com.selnotia.util;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * The settings of a locale that reading and writing values depend on: its calendar, its decimal,
 * group, list and formula separators, whether it measures in metric units, and its number style.
 */
public class CalendarSystem extends CacheEntry {

	/** The cache type of calendar systems. */
	public static final int CACHE_TYPE = 0x43414C;

	/**
	 * The number symbols of a locale: decimal and group separators, and the date separator.
	 */
	public static class Symbols {
		public char decimal = '.';
		public char group = ',';
		public String separator = "/";
	}

	/** The calendar: 0 Gregorian, 6 the Taiwan era calendar, 8 the Japanese eras. */
	public short calendarType;
	/** The locale id and the id of the locale the formats come from. */
	public int localeCode;
	public int formatCode;
	/** The kind of the locale's formats, and the code and category of a format classified. */
	public int kind;
	public int code;
	public int category;
	public boolean separatorDiffers;
	/** The separator chosen for a classified format. */
	public CharValue value;

	public final Symbols numberSymbols = new Symbols();
	public CharValue decimalSep;
	public CharValue groupSep;
	public CharValue listSepChar;
	public CharValue formulaSeparator;
	public CharValue columnSeparator;
	public CharValue rowSeparator;
	public CharValue escapeChar;
	/** The list separator and the others that separate arguments. */
	public final char[] separatorChars = new char[3];
	/** The separators of the locale, decimal, group and list, or null for the defaults. */
	public String separators;
	/** A format pattern that values follow, or null. */
	public String formatPattern;
	public boolean localeOption;
	public boolean outsideAmericas;
	public boolean metric;
	/** Style flags for numbers written in this locale. */
	public int numberStyle;

	public CalendarSystem(int localeId, Locale locale) {
		super(CACHE_TYPE, localeId, localeId);
		this.localeCode = localeId;
		this.formatCode = localeId;
		DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(locale);
		numberSymbols.decimal = symbols.getDecimalSeparator();
		numberSymbols.group = symbols.getGroupingSeparator();
		char list = numberSymbols.decimal == ',' ? ';' : ',';
		decimalSep = new CharValue(null, numberSymbols.decimal);
		groupSep = new CharValue(null, numberSymbols.group);
		listSepChar = new CharValue(null, list);
		formulaSeparator = new CharValue(null, ';');
		columnSeparator = new CharValue(null, numberSymbols.decimal != ',' ? ',' : '\\');
		rowSeparator = new CharValue(null, ';');
		escapeChar = new CharValue(null, '\\');
		separatorChars[0] = list;
		separatorChars[1] = numberSymbols.decimal;
		separatorChars[2] = numberSymbols.group;
		separators = "" + numberSymbols.decimal + numberSymbols.group + list;
		String country = locale.getCountry();
		metric = !("US".equals(country) || "LR".equals(country) || "MM".equals(country));
		outsideAmericas = "AR AS BR BS BM BO CA CL CO CR CU DM DO EC GD GP GU GT GY HN HT JM KN KY LC MX NI PA PE PR PY SR SV TC US UM UY VC VE VI "
				.indexOf(country + " ") == -1;
	}
}
