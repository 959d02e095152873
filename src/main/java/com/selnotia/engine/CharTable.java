package com.selnotia.engine;

/**
 * The classes of the characters typed into a cell in the locale of a book: digits, letters,
 * spaces, and every other character as a class of its own.
 */
public class CharTable {
	public static final short DIGIT = 0x100, LETTER = 0x101, SPACE = 0x102;
	private final char decimalSeparator, groupSeparator;

	private CharTable(java.util.Locale locale) {
		java.text.DecimalFormatSymbols symbols = java.text.DecimalFormatSymbols.getInstance(locale);
		decimalSeparator = symbols.getDecimalSeparator();
		groupSeparator = symbols.getGroupingSeparator();
	}

	/** The table of the locale of a book's context. */
	public static CharTable getInstance(com.selnotia.core.BookContext context) {
		return new CharTable(context != null ? context.getLocale() : java.util.Locale.getDefault());
	}

	public short getCharClass(char c) {
		if (Character.isDigit(c))
			return DIGIT;
		if (Character.isLetter(c))
			return LETTER;
		if (Character.isSpaceChar(c))
			return SPACE;
		return (short) c;
	}

	/** Characters that are part of a number: digits and the separators of the locale. */
	public boolean isNumeric(short charClass) {
		return charClass == DIGIT || charClass == decimalSeparator || charClass == groupSeparator;
	}

	/** Control characters, which are keys rather than text. */
	public boolean isSpecial(short charClass) {
		return (charClass >= 0 && charClass < 32) || charClass == 127;
	}
}
