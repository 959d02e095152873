package com.selnotia.util;

import java.util.Locale;

/**
 * Locale ids and the defaults that depend on them. Locale ids are Windows LCIDs, as workbook files
 * store them: the low 10 bits the language, the next 6 the sublanguage that picks the country.
 */
public class Defaults {

	/**
	 * Supplies the built-in formats of a locale.
	 */
	public interface FormatHandler {

		FormatSpec createFormat(CacheOwner owner, int localeCode, int formatCode);

		int defaultLocaleId();

		double widthFactor(int localeId);
	}

	/** Locale kind of the East Asian locales. */
	public static final int KIND_EAST_ASIAN = 3;

	private static final int EN_US = 0x0409;

	/** LCID, language, country. */
	private static final Object[][] LOCALES = {
		{0x0401, "ar", "SA"}, {0x0402, "bg", "BG"}, {0x0403, "ca", "ES"}, {0x0404, "zh", "TW"},
		{0x0405, "cs", "CZ"}, {0x0406, "da", "DK"}, {0x0407, "de", "DE"}, {0x0408, "el", "GR"},
		{0x0409, "en", "US"}, {0x040B, "fi", "FI"}, {0x040C, "fr", "FR"}, {0x040D, "he", "IL"},
		{0x040E, "hu", "HU"}, {0x040F, "is", "IS"}, {0x0410, "it", "IT"}, {0x0411, "ja", "JP"},
		{0x0412, "ko", "KR"}, {0x0413, "nl", "NL"}, {0x0414, "no", "NO"}, {0x0415, "pl", "PL"},
		{0x0416, "pt", "BR"}, {0x0418, "ro", "RO"}, {0x0419, "ru", "RU"}, {0x041A, "hr", "HR"},
		{0x041B, "sk", "SK"}, {0x041C, "sq", "AL"}, {0x041D, "sv", "SE"}, {0x041E, "th", "TH"},
		{0x041F, "tr", "TR"}, {0x0421, "id", "ID"}, {0x0422, "uk", "UA"}, {0x0423, "be", "BY"},
		{0x0424, "sl", "SI"}, {0x0425, "et", "EE"}, {0x0426, "lv", "LV"}, {0x0427, "lt", "LT"},
		{0x042A, "vi", "VN"}, {0x042D, "eu", "ES"}, {0x042F, "mk", "MK"}, {0x0436, "af", "ZA"},
		{0x0438, "fo", "FO"}, {0x0439, "hi", "IN"}, {0x0804, "zh", "CN"}, {0x0807, "de", "CH"},
		{0x0809, "en", "GB"}, {0x080A, "es", "MX"}, {0x080C, "fr", "BE"}, {0x0810, "it", "CH"},
		{0x0813, "nl", "BE"}, {0x0816, "pt", "PT"}, {0x0C04, "zh", "HK"}, {0x0C07, "de", "AT"},
		{0x0C09, "en", "AU"}, {0x0C0A, "es", "ES"}, {0x0C0C, "fr", "CA"}, {0x1004, "zh", "SG"},
		{0x1009, "en", "CA"}, {0x100C, "fr", "CH"}, {0x1409, "en", "NZ"}, {0x1809, "en", "IE"},
	};

	private static FormatHandler formatHandler;

	/** Installs the built-in format handler, once. */
	public static synchronized void init() {
		if (formatHandler == null)
			formatHandler = new BuiltinDateFormats();
	}

	public static synchronized FormatHandler getFormatHandler() {
		init();
		return formatHandler;
	}

	private static Object[] find(int lcid) {
		lcid &= 0xFFFF;
		for (int i = 0; i < LOCALES.length; i++)
			if (((Integer) LOCALES[i][0]).intValue() == lcid)
				return LOCALES[i];
		return null;
	}

	/** A locale the table knows. */
	public static boolean isKnownLocale(int lcid) {
		return find(lcid) != null;
	}

	public static boolean isValidLocale(int lcid) {
		return lcid > 0 && (isKnownLocale(lcid) || isDynamicLocale(lcid));
	}

	public static boolean isValidLocaleId(int lcid) {
		return isValidLocale(lcid);
	}

	/** The user's, the system's or a custom locale: its settings are not fixed by its id. */
	public static boolean isDynamicLocale(int lcid) {
		int id = lcid & 0xFFFF;
		return id == 0x0400 || id == 0x0800 || id == 0x0C00 || id == 0x1000;
	}

	/** A separator that comes from the user's settings is the default one. */
	public static boolean usesDefaultSeparator(int lcid) {
		return isDynamicLocale(lcid);
	}

	public static String languageCode(int lcid) {
		Object[] e = find(lcid);
		return e != null ? (String) e[1] : null;
	}

	public static String countryCode(int lcid) {
		Object[] e = find(lcid);
		return e != null ? (String) e[2] : null;
	}

	public static String getLanguage(int lcid) {
		return languageCode(lcid);
	}

	public static String getCountry(int lcid) {
		return countryCode(lcid);
	}

	/**
	 * The id of a language and country; with no such pair, of the language alone; else en-US.
	 * The sort order is kept in the bits above the sublanguage.
	 */
	public static int localeId(String language, String country, short sort) {
		int byLanguage = 0;
		for (int i = 0; i < LOCALES.length; i++) {
			if (!LOCALES[i][1].equals(language))
				continue;
			int id = ((Integer) LOCALES[i][0]).intValue();
			if (LOCALES[i][2].equals(country))
				return id | (sort << 16);
			if (byLanguage == 0)
				byLanguage = id;
		}
		return (byLanguage != 0 ? byLanguage : EN_US) | (sort << 16);
	}

	/** The Java locale of an id; the JVM's default for ids the table does not know. */
	public static Locale toLocale(int lcid) {
		Object[] e = find(lcid);
		return e != null ? new Locale((String) e[1], (String) e[2]) : Locale.getDefault();
	}

	/** The id of the JVM's default locale. */
	public static int getDefaultLocaleId() {
		Locale l = Locale.getDefault();
		return localeId(l.getLanguage(), l.getCountry(), (short) 0);
	}

	public static int getLocaleId() {
		return getDefaultLocaleId();
	}

	public static int defaultKey() {
		return getDefaultLocaleId();
	}

	/** KIND_EAST_ASIAN for Chinese, Japanese and Korean, 1 for all others. */
	public static int localeKind(int lcid) {
		String language = languageCode(lcid);
		return "zh".equals(language) || "ja".equals(language) || "ko".equals(language) ? KIND_EAST_ASIAN : 1;
	}

	public static int calendarType(int lcid) {
		return localeKind(lcid);
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** The locale settings that values of style id are written with in the context. */
	public static CalendarSystem getStyle(CacheOwner owner, int id) {
		return owner != null ? owner.getCalendarSystem() : new CalendarSystem(getDefaultLocaleId(), Locale.getDefault());
	}

	/** A collator for the context's locale. */
	public static TextCollator getCollator(CacheOwner owner) {
		return new TextCollator(owner != null ? owner.getLocale() : Locale.getDefault());
	}

	/** A range over a whole sheet: rows 0 to lastRow and columns 0 to lastCol. */
	public static BoundRange createRange(Object sheet, int lastRow, int lastCol) {
		return new BoundRange(sheet, 0, 0, lastRow, lastCol);
	}
}
