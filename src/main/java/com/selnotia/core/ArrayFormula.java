package com.selnotia.core;

/**
 * A growable run of characters: the engine's text buffer for formulas, names and values. The
 * characters are chars[0..count); callers may read and write both fields directly, growing the
 * array with ensureCapacity first.
 */
public class ArrayFormula {

	private static final char[] NO_CHARS = new char[0];
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public char[] chars;
	public int count;

	public ArrayFormula() {
		chars = NO_CHARS;
	}

	public ArrayFormula(int capacity) {
		chars = capacity > 0 ? new char[capacity] : NO_CHARS;
	}

	public ArrayFormula(String text) {
		this();
		setText(text);
	}

	public ArrayFormula(ArrayFormula source) {
		this();
		if (source != null)
			append(source.chars, 0, source.count);
	}

	public ArrayFormula(char[] source, int offset, int length) {
		this(length);
		append(source, offset, length);
	}

	public final int length() {
		return count;
	}

	public final int size() {
		return count;
	}

	public final boolean isEmpty() {
		return count == 0;
	}

	public final char charAt(int index) {
		if (index < 0 || index >= count)
			throw new StringIndexOutOfBoundsException(index);
		return chars[index];
	}

	public final char getChar(int index) {
		return charAt(index);
	}

	public final char[] chars() {
		return chars;
	}

	public final char[] getChars() {
		return chars;
	}

	public void setCharAt(int index, char c) {
		if (index < 0 || index >= count)
			throw new StringIndexOutOfBoundsException(index);
		chars[index] = c;
	}

	/**
	 * Makes room for at least capacity characters; the text is kept.
	 */
	public void ensureCapacity(int capacity) {
		if (capacity > chars.length) {
			char[] grown = new char[Math.max(capacity, chars.length * 2 + 16)];
			System.arraycopy(chars, 0, grown, 0, count);
			chars = grown;
		}
	}

	/**
	 * Cuts the text to length, or pads it with zero characters up to length.
	 */
	public void setLength(int length) {
		ensureCapacity(length);
		for (int i = count; i < length; i++)
			chars[i] = 0;
		count = length;
	}

	public void clear() {
		count = 0;
	}

	public void setText(String text) {
		count = 0;
		if (text != null)
			append(text);
	}

	public final void set(String text) {
		setText(text);
	}

	/**
	 * Sets the text and returns this buffer.
	 */
	public ArrayFormula assign(String text) {
		setText(text);
		return this;
	}

	public void set(ArrayFormula source) {
		copyFrom(source);
	}

	public void copyFrom(ArrayFormula source) {
		if (source == this)
			return;
		count = 0;
		if (source != null)
			append(source.chars, 0, source.count);
	}

	/**
	 * Replaces the text by the single character c.
	 */
	public void setTo(char c) {
		count = 0;
		append(c);
	}

	public ArrayFormula append(char c) {
		ensureCapacity(count + 1);
		chars[count++] = c;
		return this;
	}

	/** Appends c count times. */
	public ArrayFormula append(char c, int count) {
		ensureCapacity(this.count + count);
		for (int i = 0; i < count; i++)
			chars[this.count++] = c;
		return this;
	}

	public final void appendChar(char c) {
		append(c);
	}

	public final void addChar(char c) {
		append(c);
	}

	public ArrayFormula append(String text) {
		if (text == null)
			text = "null";
		int length = text.length();
		ensureCapacity(count + length);
		text.getChars(0, length, chars, count);
		count += length;
		return this;
	}

	public final void appendString(String text) {
		append(text);
	}

	public final void appendText(ArrayFormula text) {
		append(text);
	}

	public final void appendText(String text) {
		append(text);
	}

	public ArrayFormula append(char[] source, int offset, int length) {
		ensureCapacity(count + length);
		System.arraycopy(source, offset, chars, count, length);
		count += length;
		return this;
	}

	public final void appendChars(char[] source, int offset, int length) {
		append(source, offset, length);
	}

	public ArrayFormula append(ArrayFormula source) {
		return append(source.chars, 0, source.count);
	}

	public final void appendBuffer(ArrayFormula source) {
		append(source);
	}

	/**
	 * Appends the decimal digits of value.
	 */
	public ArrayFormula append(int value) {
		return append(Integer.toString(value));
	}

	public final void appendNumber(int value) {
		append(value);
	}

	/**
	 * Appends value in decimal, with leading zeros up to width digits.
	 */
	public void appendPadded(int value, int width) {
		if (value < 0) {
			append('-');
			value = -value;
		}
		String digits = Integer.toString(value);
		for (int i = digits.length(); i < width; i++)
			append('0');
		append(digits);
	}

	/**
	 * Appends the low digits hex digits of value, upper case.
	 */
	public void appendHex(int value, int digits) {
		ensureCapacity(count + digits);
		for (int i = digits - 1; i >= 0; i--)
			chars[count++] = HEX[(value >>> (i * 4)) & 0xF];
	}

	public void insert(char c, int index) {
		ensureCapacity(count + 1);
		System.arraycopy(chars, index, chars, index + 1, count - index);
		chars[index] = c;
		count++;
	}

	public final void insertAt(char c, int index) {
		insert(c, index);
	}

	public final void insertChar(char c, int index) {
		insert(c, index);
	}

	public void insert(String text, int index) {
		int length = text.length();
		ensureCapacity(count + length);
		System.arraycopy(chars, index, chars, index + length, count - index);
		text.getChars(0, length, chars, index);
		count += length;
	}

	/** Removes length characters at index. */
	public void delete(int index, int length) {
		System.arraycopy(chars, index + length, chars, index, count - index - length);
		count -= length;
	}

	/**
	 * Keeps the last n characters only.
	 */
	public void keepLast(int n) {
		if (n < count) {
			n = Math.max(n, 0);
			System.arraycopy(chars, count - n, chars, 0, n);
			count = n;
		}
	}

	/**
	 * The index of c at or after from, or -1.
	 */
	public int indexOf(int from, char c) {
		for (int i = Math.max(from, 0); i < count; i++)
			if (chars[i] == c)
				return i;
		return -1;
	}

	/**
	 * The index of text at or after from, or -1.
	 */
	public int indexOf(int from, ArrayFormula text) {
		int last = count - text.count;
		for (int i = Math.max(from, 0); i <= last; i++) {
			int j = 0;
			while (j < text.count && chars[i + j] == text.chars[j])
				j++;
			if (j == text.count)
				return i;
		}
		return -1;
	}

	public ArrayFormula substring(int start) {
		return new ArrayFormula(chars, start, count - start);
	}

	/**
	 * Same characters, case ignored.
	 */
	public boolean matches(ArrayFormula other) {
		if (other == null || other.count != count)
			return false;
		for (int i = 0; i < count; i++) {
			char a = chars[i], b = other.chars[i];
			if (a != b && Character.toUpperCase(a) != Character.toUpperCase(b)
					&& Character.toLowerCase(a) != Character.toLowerCase(b))
				return false;
		}
		return true;
	}

	public final boolean equalsIgnoreCase(ArrayFormula other) {
		return matches(other);
	}

	/**
	 * Same characters.
	 */
	public boolean contentEquals(ArrayFormula other) {
		if (other == null || other.count != count)
			return false;
		for (int i = 0; i < count; i++)
			if (chars[i] != other.chars[i])
				return false;
		return true;
	}

	/** Same characters as the string. */
	public boolean contentEquals(String text) {
		return textEquals(text);
	}

	public final boolean equalsText(ArrayFormula other) {
		return contentEquals(other);
	}

	public final boolean equalsText(String text) {
		return textEquals(text);
	}

	public final boolean sameAs(ArrayFormula other) {
		return contentEquals(other);
	}

	public boolean textEquals(String text) {
		if (text == null || text.length() != count)
			return false;
		for (int i = 0; i < count; i++)
			if (chars[i] != text.charAt(i))
				return false;
		return true;
	}

	/**
	 * Bits kept one to a character: clears the first n bits.
	 */
	public void clearBits(int n) {
		count = 0;
		setLength(n);
	}

	public void setBit(int index, boolean value) {
		if (index >= count)
			setLength(index + 1);
		chars[index] = value ? (char) 1 : (char) 0;
	}

	public boolean getBit(int index) {
		return index < count && chars[index] != 0;
	}

	@Override
	public int hashCode() {
		int h = 0;
		for (int i = 0; i < count; i++)
			h = 31 * h + chars[i];
		return h;
	}

	@Override
	public String toString() {
		return new String(chars, 0, count);
	}
}
