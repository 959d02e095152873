package com.selnotia.util;

import com.selnotia.core.Lexer;

/**
 * A scanner over a text of the module (a name, a path, a value): it reads values and integers,
 * and tells the kind of its characters through its classifier.
 */
public class TextScanner extends Lexer {
	public final CharClassifier classifier = new CharClassifier();
	/** The value parseValue read. */
	public final MatrixCell value = new MatrixCell();
	/** The integer parseInteger read. */
	public int intValue;

	public TextScanner(Module module) {
		super(module);
	}

	/** The kind of the first character of the text, 0 for an empty text. */
	public short firstCharType() {
		return start < end ? classifier.getType(chars[start]) : 0;
	}

	/**
	 * Reads a value at the read position into value: a number (with the style's decimal
	 * separator), TRUE or FALSE, an error value, or else the rest of the text.
	 */
	public boolean parseValue(int base, CalendarSystem style) {
		skipSpaces();
		if (atEnd())
			return false;
		if (matchNumber(style)) {
			value.setNumber(number);
			return true;
		}
		int rest = end - pos;
		String text = new String(chars, pos, rest);
		if (text.equalsIgnoreCase("TRUE") || text.equalsIgnoreCase("FALSE")) {
			value.setBoolean(text.equalsIgnoreCase("TRUE"));
			pos = end;
			return true;
		}
		if (charAt(0) == '#') {
			pos++;
			if (matchHashValue()) {
				value.setError((short) number);
				return true;
			}
			pos--;
		}
		value.setText(text);
		pos = end;
		return true;
	}

	/** Reads a whole number, with an optional sign, into intValue. */
	public boolean parseInteger() {
		skipSpaces();
		int sign = 1;
		if (charAt(0) == '-' || charAt(0) == '+') {
			sign = charAt(0) == '-' ? -1 : 1;
			pos++;
		}
		int i = pos;
		long v = 0;
		while (i < end && chars[i] >= '0' && chars[i] <= '9' && v <= Integer.MAX_VALUE)
			v = v * 10 + chars[i++] - '0';
		if (i == pos || v > Integer.MAX_VALUE)
			return false;
		intValue = (int) (sign * v);
		pos = i;
		return true;
	}

	/** The text of this scanner is the text of other. */
	public boolean contentEquals(TextScanner other) {
		return toString().equals(other.toString());
	}
}
