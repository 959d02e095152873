package com.selnotia.util;

import com.selnotia.core.ArrayFormula;

/**
 * Reads a text character by character: chars[position..end) is what is left to read. It reads
 * numbers, operators and separators for formats, criteria and values.
 */
public class StringParser {

	private static final CharClass defaultCharClass = new CharClass();

	public char[] chars = new char[0];
	/** The read position. */
	public int position;
	private int start;
	private int end;

	/** The classes of the characters read. */
	public CharClass charClass = defaultCharClass;
	/** The value read by parseInt. */
	public int intValue;
	/** The value read by readNumber. */
	public double numberValue;
	/** The value read by readFormattedNumber. */
	public double formattedValue;

	private final CacheOwner owner;

	public StringParser() {
		this(null);
	}

	public StringParser(CacheOwner owner) {
		this.owner = owner;
	}

	public CacheOwner getOwner() {
		return owner;
	}

	/**
	 * Reads length characters of source from offset.
	 */
	public void setSource(char[] source, int offset, int length) {
		chars = source;
		start = position = offset;
		end = offset + length;
	}

	public void setInput(ArrayFormula text) {
		setSource(text.chars, 0, text.count);
	}

	public void setText(ArrayFormula text) {
		setInput(text);
	}

	public void parse(ArrayFormula text) {
		setInput(text);
	}

	public void setInput(String text) {
		char[] c = text.toCharArray();
		setSource(c, 0, c.length);
	}

	/**
	 * Reads the text again from its start.
	 */
	public void reset() {
		position = start;
	}

	public boolean atEnd() {
		return position >= end;
	}

	/**
	 * Characters left to read.
	 */
	public int length() {
		return Math.max(end - position, 0);
	}

	/**
	 * The character offset places after the read position, or 0 outside the text.
	 */
	public char charAt(int offset) {
		int i = position + offset;
		return i >= start && i < end ? chars[i] : 0;
	}

	public char peek() {
		return charAt(0);
	}

	public char peek(int offset) {
		return charAt(offset);
	}

	public char peekAt(int offset) {
		return charAt(offset);
	}

	/**
	 * The character at the read position, which moves past it; 0 at the end.
	 */
	public char next() {
		char c = charAt(0);
		if (position < end)
			position++;
		return c;
	}

	public void advance() {
		if (position < end)
			position++;
	}

	public boolean isSpace(int offset) {
		char c = charAt(offset);
		return c != 0 && charClass.isSpace(c);
	}

	public void skipSpaces() {
		while (isSpace(0))
			position++;
	}

	public void skipWhitespace() {
		while (position < end && (isSpace(0) || Character.isWhitespace(chars[position])))
			position++;
	}

	/**
	 * Reads the character c if it comes next.
	 */
	public boolean match(short c) {
		if (c != 0 && charAt(0) == (char) c) {
			position++;
			return true;
		}
		return false;
	}

	/**
	 * Reads the name if it comes next, case ignored.
	 */
	public boolean match(Name name) {
		char[] data = name.data;
		if (data.length == 0)
			return false;
		for (int i = 0; i < data.length; i++) {
			char c = charAt(i);
			if (c != data[i] && Character.toUpperCase(c) != Character.toUpperCase(data[i]))
				return false;
		}
		position += data.length;
		return true;
	}

	/**
	 * Reads the characters of sequence if they come next.
	 */
	public boolean consumePrefix(short[] sequence) {
		for (int i = 0; i < sequence.length; i++)
			if (charAt(i) != (char) sequence[i])
				return false;
		position += sequence.length;
		return true;
	}

	public boolean matchesAny(short[] sequence) {
		return consumePrefix(sequence);
	}

	/**
	 * Reads an optionally signed whole number, spaces around it allowed, that makes up the rest
	 * of the text, into intValue.
	 */
	public boolean parseInt() {
		int mark = position;
		skipWhitespace();
		boolean negative = match((short) '-');
		if (!negative)
			match((short) '+');
		long value = 0;
		int digits = 0;
		while (charClass.contains(charAt(0))) {
			value = value * 10 + (next() - '0');
			if (value > Integer.MAX_VALUE + 1L) {
				position = mark;
				return false;
			}
			digits++;
		}
		skipWhitespace();
		if (digits == 0 || !atEnd() || (!negative && value > Integer.MAX_VALUE)) {
			position = mark;
			return false;
		}
		intValue = (int) (negative ? -value : value);
		return true;
	}

	/**
	 * Reads the digits that come next into numberValue.
	 */
	public boolean readNumber() {
		if (!charClass.contains(charAt(0)))
			return false;
		double value = 0;
		while (charClass.contains(charAt(0)))
			value = value * 10 + (next() - '0');
		numberValue = value;
		return true;
	}

	/**
	 * Reads digits with the decimal separator of symbols into formattedValue.
	 */
	public boolean readFormattedNumber(CalendarSystem.Symbols symbols) {
		int mark = position;
		if (!readNumber())
			return false;
		double value = numberValue;
		if (charAt(0) == symbols.decimal && charClass.contains(charAt(1))) {
			advance();
			double scale = 1;
			while (charClass.contains(charAt(0))) {
				scale /= 10;
				value += (next() - '0') * scale;
			}
		}
		else if (charAt(0) == symbols.decimal) {
			position = mark;
			return false;
		}
		formattedValue = value;
		return true;
	}

	@Override
	public String toString() {
		return new String(chars, position, length());
	}
}
