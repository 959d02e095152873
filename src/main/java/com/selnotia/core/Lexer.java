package com.selnotia.core;

import com.selnotia.util.CalendarSystem;
import com.selnotia.util.CharClass;
import com.selnotia.util.MatrixCell;

/**
 * Reads the text of a formula, a format or a reference character by character: chars[start..end)
 * is the text, pos the read position. Characters are read as shorts, 0 past the end. It reads
 * numbers, error values, book indices and tokens, and finds characters and substrings.
 */
public class Lexer {

	private static final CharClass defaultCharClass = new CharClass();

	public char[] chars = new char[0];
	/** The read position. */
	public int pos;
	/** The first and the end position of the text. */
	public int start;
	public int end;
	/** The end position of the text, as its length from 0. */
	public int length;
	/** Where the last token found began. */
	public int tokenStart;
	/** The value read by readNumber, matchNumber or matchHashValue. */
	public double number;
	/** The index read by parseBookIndex. */
	public int bookIndex;
	public CharClass charClass = defaultCharClass;
	/**
	 * peek, peekAt and next read letters upper case, so that names are matched with case ignored;
	 * charAt reads the characters as they are.
	 */
	public boolean foldCase;

	private final Object settings;

	public Lexer() {
		this((Object) null);
	}

	/** A lexer for the settings or the context it reads texts for. */
	public Lexer(Object settings) {
		this.settings = settings;
	}

	public Lexer(Object settings, ArrayFormula text) {
		this(settings);
		reset(text);
	}

	public Object getSettings() {
		return settings;
	}

	/** Reads length characters of text from offset. */
	public void setInput(char[] text, int offset, int length) {
		chars = text;
		start = pos = offset;
		end = offset + length;
		this.length = end;
	}

	/** Reads the characters of text from start up to end. */
	public void reset(char[] text, int start, int end) {
		setInput(text, start, end - start);
	}

	public void reset(ArrayFormula text) {
		setInput(text.chars, 0, text.count);
	}

	/** Reads the text of other from its read position. */
	public void reset(Lexer other) {
		setInput(other.chars, other.start, other.end - other.start);
		pos = other.pos;
	}

	public void setText(String text) {
		char[] c = text.toCharArray();
		setInput(c, 0, c.length);
	}

	public void parse(String text) {
		setText(text);
	}

	/** Back to the start of the text. */
	public void rewind() {
		pos = start;
	}

	public void setPosition(int position) {
		pos = position;
	}

	/** The number of characters of the text. */
	public int length() {
		return end - start;
	}

	public boolean atEnd() {
		return pos >= end;
	}

	public boolean isAtEnd() {
		return atEnd();
	}

	/** A text is read. */
	public boolean isValid() {
		return chars != null && start <= end;
	}

	/** The character offset places from the read position, or 0 outside the text. */
	public char charAt(int offset) {
		int i = pos + offset;
		return i >= start && i < end ? chars[i] : 0;
	}

	public short peek() {
		return peekAt(0);
	}

	public short peekAt(int offset) {
		char c = charAt(offset);
		return (short) (foldCase ? Character.toUpperCase(c) : c);
	}

	/** The character at the read position, which moves past it; 0 at the end. */
	public short next() {
		if (pos >= end)
			return 0;
		char c = chars[pos++];
		return (short) (foldCase ? Character.toUpperCase(c) : c);
	}

	/** The character after a name just matched, which stays to be read. */
	public short nextChar() {
		return peek();
	}

	public void advance() {
		pos++;
	}

	public void back() {
		pos--;
	}

	public void skip(int count) {
		pos += count;
	}

	public boolean skipIf(short c) {
		if (peek() == c && c != 0) {
			pos++;
			return true;
		}
		return false;
	}

	public void skipSpaces() {
		while (pos < end && charClass.isSpace(chars[pos]))
			pos++;
	}

	public void skipWhitespace() {
		while (pos < end && (charClass.isSpace(chars[pos]) || Character.isWhitespace(chars[pos])))
			pos++;
	}

	public boolean isBlankAt(int offset) {
		char c = charAt(offset);
		return c != 0 && (charClass.isSpace(c) || Character.isWhitespace(c));
	}

	/** The text at the read position begins with c. */
	public boolean startsWith(short c) {
		return pos < end && chars[pos] == c;
	}

	/** The position of the next c from the read position, or -1. */
	public int indexOf(short c) {
		for (int i = pos; i < end; i++)
			if (chars[i] == c)
				return i;
		return -1;
	}

	/** Finds the next c: its position is returned and the read position moves past it. */
	public int find(short c) {
		int i = indexOf(c);
		if (i >= 0)
			pos = i + 1;
		return i;
	}

	/** Moves past the next occurrence of token, case ignored; tokenStart is where it began. */
	public void advancePast(String token) {
		int n = token.length();
		for (int i = pos; i + n <= end; i++) {
			if (new String(chars, i, n).equalsIgnoreCase(token)) {
				tokenStart = i;
				pos = i + n;
				return;
			}
		}
		tokenStart = pos = end;
	}

	/** The text at the read position begins with name, case ignored: the position moves past it. */
	public boolean matchName(String name) {
		int n = name.length();
		if (pos + n > end || !new String(chars, pos, n).equalsIgnoreCase(name))
			return false;
		pos += n;
		return true;
	}

	/** length characters from offset. */
	public String substring(int offset, int length) {
		return new String(chars, offset, length);
	}

	/** The next length characters, read. */
	public String readString(int length) {
		String s = new String(chars, pos, length);
		pos += length;
		return s;
	}

	/** Moves to the next character token; its length, 0 at the end. */
	public int nextToken() {
		if (pos >= end)
			return 0;
		tokenStart = pos++;
		return 1;
	}

	public char tokenChar() {
		return chars[tokenStart];
	}

	/** Drops the spaces and control characters at both ends of the text. */
	public void normalize() {
		while (start < end && chars[start] <= ' ')
			start++;
		while (end > start && chars[end - 1] <= ' ')
			end--;
		length = end;
		if (pos < start)
			pos = start;
	}

	/** Reads the digits at the read position into number. */
	public boolean readNumber() {
		return matchNumber((CalendarSystem) null);
	}

	/**
	 * Reads a number at the read position into number: a minus sign, digits, a decimal part after the
	 * settings' decimal separator ('.' without settings) and an exponent.
	 */
	public boolean matchNumber(CalendarSystem settings) {
		char decimal = settings != null ? settings.numberSymbols.decimal : '.';
		// a minus sign belongs to the number (an array constant such as {-1,2} holds signed numbers)
		int sign = pos < end - 1 && chars[pos] == '-' ? 1 : 0;
		int i = pos + sign;
		while (i < end && charClass.contains(chars[i]))
			i++;
		boolean digits = i > pos + sign;
		if (i < end && chars[i] == decimal) {
			int j = i + 1;
			while (j < end && charClass.contains(chars[j]))
				j++;
			if (j > i + 1 || digits) {
				digits |= j > i + 1;
				i = j;
			}
		}
		if (!digits)
			return false;
		// whole digits before a colon are rows (1:2), no number
		if (i < end && chars[i] == ':' && sign == 0 && !new String(chars, pos, i - pos).contains(String.valueOf(decimal)))
			return false;
		if (i < end && (chars[i] == 'E' || chars[i] == 'e')) {
			int j = i + 1;
			if (j < end && (chars[j] == '+' || chars[j] == '-'))
				j++;
			int k = j;
			while (k < end && charClass.contains(chars[k]))
				k++;
			if (k > j)
				i = k;
		}
		String text = new String(chars, pos, i - pos);
		if (decimal != '.')
			text = text.replace(decimal, '.');
		try {
			number = Double.parseDouble(text);
		}
		catch (NumberFormatException e) {
			return false;
		}
		pos = i;
		return true;
	}

	/**
	 * Reads an error value after its '#', such as "DIV/0!", into number as its error code.
	 */
	public boolean matchHashValue() {
		for (int code = 1; code < MatrixCell.ERROR_NAMES.length; code++) {
			String name = MatrixCell.ERROR_NAMES[code];
			if (name == null || name.length() < 2)
				continue;
			int n = name.length() - 1;
			if (pos + n <= end && new String(chars, pos, n).equalsIgnoreCase(name.substring(1))) {
				pos += n;
				number = code;
				return true;
			}
		}
		return false;
	}

	/** Reads a book index, the number between the brackets of "[1]" as the formula parser hands it, into bookIndex. */
	public boolean parseBookIndex() {
		int j = pos, value = 0;
		while (j < end && charClass.contains(chars[j]))
			value = value * 10 + chars[j++] - '0';
		if (j == pos || j != end)
			return false;
		bookIndex = value;
		pos = j;
		return true;
	}

	/** A character that typing may enter into a cell. */
	public static boolean isInputChar(char c) {
		return c >= ' ' && c != 0x7F && !Character.isISOControl(c);
	}

	@Override
	public String toString() {
		return new String(chars, start, end - start);
	}
}
