package com.selnotia.util;

/**
 * A separator or special character of a locale, with the character set it was chosen from.
 */
public class CharValue {

	public final char value;
	private final UnicodeRangeSet ranges;

	public CharValue(UnicodeRangeSet ranges, char value) {
		this.ranges = ranges;
		this.value = value;
	}

	/** The character at index of table. */
	public CharValue(UnicodeRangeSet ranges, String table, int index) {
		this(ranges, table.charAt(index));
	}

	public UnicodeRangeSet getRanges() {
		return ranges;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
