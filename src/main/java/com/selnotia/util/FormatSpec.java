package com.selnotia.util;

/**
 * The date and time formats of a locale: the order and width of the date parts, the separators,
 * the names of months, weekdays and the half days, the patterns of the built-in formats and the
 * patterns and names that dates are read with. BuiltinDateFormats fills it.
 */
public class FormatSpec extends CalendarSystem {

	/** The cache type of format specs. */
	public static final int CACHE_TYPE = 0x464D54;

	public static int cacheKind() {
		return CACHE_TYPE;
	}

	/** The date and time patterns dates are read with, and the names read in them. */
	public final TokenList datePatterns = new TokenList();
	public final TokenList namedTokens = new TokenList();

	/** The number symbols, with the date separator. */
	public final Symbols symbols = numberSymbols;

	/** Order of the date parts: 0 month-day-year, 1 day-month-year, 2 year-month-day. */
	public int dateOrder;
	public int dayDigits = 1;
	public int monthDigits = 1;
	public int yearDigits = 4;
	public int hourDigits = 1;
	public int decimals = 2;
	public int precision = 1;
	public boolean leadingZero = true;
	public boolean leftAligned;
	/** The country group of the locale's formats, and the kind of its locale. */
	public int countryCode;
	public int localeKind;
	public int variant;
	public int dayStyle;
	public int monthStyle;
	public boolean abbreviated;
	public boolean alternateCalendar;
	public boolean twelveHour;
	public boolean longTime;
	public boolean amPmFirst;
	public short dateSeparator = '/';
	public short timeSeparator = ':';

	public Name[] months;
	public Name[] shortMonths;
	public Name[] weekdays;
	public Name[] shortWeekdays;
	public Name[] localWeekdays;
	public Name[] localShortWeekdays;
	public Name amName;
	public Name pmName;

	public String amText = "AM";
	public String pmText = "PM";
	public String ampmText = "AM/PM";
	public String shortDateText = "";
	public String longDateText = "";
	public String timeText = "";
	public String eraText = "";
	public String eraShortText = "";
	public String yearText = "";
	public String monthText = "";
	public String monthShortText = "";
	public String monthLongText = "";
	public String dayText = "";
	public String dayShortText = "";
	public String dayLongText = "";
	public String hourText = "";
	public String minuteText = "";
	public String secondText = "";
	public String weekdayText = "";
	public String weekdayShortText = "";
	public String weekdayLongText = "";
	public String quarterText = "";
	public String quarterShortText = "";
	public String quarterLongText = "";
	/** Texts placed before and after a date. */
	public String leadingText = "";
	public String trailingText = "";

	/** Date pattern parts in the locale's order, per style. */
	public String datePart1, datePart2, datePart3;
	public String numericPart1, numericPart2, numericPart3;
	public String buddhistPart1, buddhistPart2, buddhistPart3;
	public String longEraPart1, longEraPart2, longEraPart3;
	public String shortEraPart1, shortEraPart2, shortEraPart3;
	public String placeholderPart1, placeholderPart2, placeholderPart3;
	public String suffix1, suffix2, suffix3;
	public String cjkSuffix1, cjkSuffix2, cjkSuffix3;

	/** The built-in format sections: pattern, whether optional, the section it falls back to. */
	public String[] patterns;
	public boolean[] optional;
	public int[] sources;
	public boolean[] special;
	public byte[] extra;

	public FormatSpec(int localeCode, int formatCode) {
		super(localeCode, Defaults.toLocale(formatCode != 0 ? formatCode : localeCode));
		this.cacheType = CACHE_TYPE;
		this.variant = localeCode;
		this.cacheKey = formatCode;
		this.localeCode = localeCode;
		this.formatCode = formatCode;
	}

	private TextBuffer part(String token, boolean leading) {
		TextBuffer t = new TextBuffer();
		if (!leading)
			t.append((char) dateSeparator);
		t.append(token);
		if (leading)
			t.append((char) dateSeparator);
		return t;
	}

	/** The year of a date pattern, followed (leading) or preceded by the date separator. */
	public TextBuffer yearPart(boolean isLong, boolean isLeading) {
		return part(isLong || yearDigits == 4 ? "yyyy" : "yy", isLeading);
	}

	public TextBuffer monthPart(boolean isLong, boolean isLeading) {
		return part(isLong ? "mmmm" : monthDigits == 2 ? "mm" : "m", isLeading);
	}

	public TextBuffer dayPart(boolean isLong, boolean isLeading) {
		return part(isLong || dayDigits == 2 ? "dd" : "d", isLeading);
	}

	public TextBuffer weekdayPart(boolean isLong, boolean isLeading) {
		return part(isLong ? "dddd" : "ddd", isLeading);
	}

	public TextBuffer leadingText() {
		return new TextBuffer(leadingText);
	}

	public TextBuffer trailingText() {
		return new TextBuffer(trailingText);
	}

	/** The name of month index, 0 for January. */
	public String getMonthName(int index) {
		return months != null && months[index] != null ? months[index].toString() : "";
	}

	/** The pattern of built-in format id, from the locale's sections or the standard table. */
	public String getPattern(short id) {
		if (patterns != null && id >= 0 && id < patterns.length && patterns[id] != null && patterns[id].length() != 0)
			return patterns[id];
		String code = BuiltinFormat.formatCode(id);
		return code != null ? code : "General";
	}
}
