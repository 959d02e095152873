package com.selnotia.util;

import com.selnotia.core.ArrayFormula;
import com.selnotia.format.ParagraphMarks;

/**
 * A text buffer that may carry formatting runs (paragraphs), a read position for scanning its
 * text, and a link for the free lists that pool buffers.
 */
public class TextBuffer extends ArrayFormula implements com.selnotia.core.TextOutput {

	/** The formatting runs of the text, or null for plain text. */
	public ParagraphMarks paragraphs;
	/** Next buffer in a free list. */
	public TextBuffer next;
	/** Buffers taken as strings go back to the pool's string list. */
	public boolean pooled;
	/** Read position while the text is scanned. */
	public int position;

	public TextBuffer() {
	}

	public TextBuffer(int capacity) {
		super(capacity);
	}

	public TextBuffer(String text) {
		super(text);
	}

	public TextBuffer(ArrayFormula source) {
		super(source);
		if (source instanceof TextBuffer && ((TextBuffer) source).paragraphs != null)
			paragraphs = new ParagraphMarks(((TextBuffer) source).paragraphs);
	}

	public TextBuffer(String text, ParagraphMarks paragraphs) {
		super(text);
		this.paragraphs = paragraphs;
	}

	public TextBuffer(ArrayFormula text, ParagraphMarks paragraphs) {
		super(text);
		this.paragraphs = paragraphs;
	}

	public TextBuffer(char[] source, int offset, int length) {
		super(source, offset, length);
	}

	/**
	 * The formatting runs of text, when it is a TextBuffer that has any.
	 */
	public static ParagraphMarks getFormatRuns(ArrayFormula text) {
		return text instanceof TextBuffer ? ((TextBuffer) text).paragraphs : null;
	}

	/** The rich-text marks a text carries, or null for plain text. */
	public static ParagraphMarks scanMarks(ArrayFormula text) {
		return getFormatRuns(text);
	}

	public static ParagraphMarks find(ArrayFormula text) {
		return getFormatRuns(text);
	}

	public ParagraphMarks getParagraphs() {
		return paragraphs;
	}

	@Override
	public void clear() {
		super.clear();
		paragraphs = null;
		position = 0;
	}

	@Override
	public void setText(String text) {
		super.setText(text);
		paragraphs = null;
		position = 0;
	}

	/**
	 * Takes over the text of source, and its runs when it has any.
	 */
	@Override
	public void copyFrom(ArrayFormula source) {
		if (source == this)
			return;
		super.copyFrom(source);
		ParagraphMarks runs = getFormatRuns(source);
		paragraphs = runs != null ? new ParagraphMarks(runs) : null;
	}

	public void load(ArrayFormula source) {
		copyFrom(source);
	}

	/**
	 * Appends the text of other; its runs follow the runs of this text.
	 */
	public void merge(TextBuffer other) {
		int offset = count;
		append(other);
		if (other.paragraphs != null) {
			if (paragraphs == null)
				paragraphs = new ParagraphMarks();
			paragraphs.appendShifted(other.paragraphs, offset);
		}
	}

	/**
	 * Appends a sheet or book name; inside quotes each single quote is doubled.
	 */
	public void appendName(UnicodeRangeSet ranges, String name, boolean quoted) {
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (quoted && c == '\'')
				append('\'');
			append(c);
		}
	}

	/**
	 * Replaces the length characters at offset with text; an offset past the end appends, and the
	 * length stops at the end.
	 */
	public void replace(int offset, int length, ArrayFormula text) {
		offset = Math.min(Math.max(offset, 0), count);
		length = Math.min(Math.max(length, 0), count - offset);
		int tail = count - offset - length;
		ensureCapacity(offset + text.count + tail);
		System.arraycopy(chars, offset + length, chars, offset + text.count, tail);
		System.arraycopy(text.chars, 0, chars, offset, text.count);
		count = offset + text.count + tail;
	}

	/**
	 * Keeps the length characters at offset, as far as the text reaches.
	 */
	public void mid(int offset, int length) {
		offset = Math.min(Math.max(offset, 0), count);
		length = Math.min(Math.max(length, 0), count - offset);
		System.arraycopy(chars, offset, chars, 0, length);
		count = length;
	}

	/**
	 * Keeps the first length characters.
	 */
	public void left(int length) {
		mid(0, length);
	}

	/**
	 * Keeps the last length characters.
	 */
	public void right(int length) {
		keepLast(length);
	}

	/**
	 * Compares length1 characters at offset1 with length2 characters of other at offset2, by
	 * character code, the shorter run first when one starts the other.
	 */
	public int compareRange(int offset1, int length1, ArrayFormula other, int offset2, int length2) {
		int n = Math.min(length1, length2);
		for (int i = 0; i < n; i++) {
			int d = chars[offset1 + i] - other.chars[offset2 + i];
			if (d != 0)
				return d;
		}
		return length1 - length2;
	}

	public TextBuffer slice(int start, int end) {
		return new TextBuffer(chars, start, end - start);
	}

	@Override
	public TextBuffer substring(int start) {
		return slice(start, count);
	}

	/**
	 * True when a character does not fit in one byte, so that the text is stored as UTF-16.
	 */
	public boolean isUnicode() {
		for (int i = 0; i < count; i++)
			if (chars[i] > 0xFF)
				return true;
		return false;
	}

	/**
	 * Bytes of the text in a BIFF string: one a character, or two when it is Unicode.
	 */
	public int getEncodedLength() {
		return isUnicode() ? count * 2 : count;
	}

	/**
	 * Orders this text against other; ignoreCase compares as the same letters regardless of case.
	 */
	public int compareTo(CacheOwner owner, ArrayFormula other, boolean ignoreCase) {
		String a = toString(), b = other.toString();
		return ignoreCase ? a.compareToIgnoreCase(b) : a.compareTo(b);
	}

	public int compareWith(CacheOwner owner, ArrayFormula other, boolean ignoreCase) {
		return compareTo(owner, other, ignoreCase);
	}

	/** Takes the text of source (with its runs) in place of its own. */
	public void setFirst(ArrayFormula source) {
		copyFrom(source);
	}

	/** Compares the texts as the book matches names and headers: case ignored. */
	public int compare(CacheOwner owner, ArrayFormula other) {
		return compareTo(owner, other, true);
	}

	/**
	 * Sets the text to scan, from its start.
	 */
	/** Makes room for the characters of another text about to be appended. */
	public void reserve(char[] chars) {
		ensureCapacity(length() + (chars != null ? chars.length : 0));
	}

	/** The first line break (CR or LF) at or after from, or -1. */
	public int indexOfLineBreak(int from) {
		int lf = indexOf(from, '\n'), cr = indexOf(from, '\r');
		return lf < 0 ? cr : cr < 0 ? lf : Math.min(lf, cr);
	}

	/** Empties the buffer and moves back to its start. */
	public void reset() {
		clear();
		position = 0;
	}

	public void reset(String text) {
		setText(text);
	}

	public boolean atEnd() {
		return position >= count;
	}

	public char current() {
		return peek(0);
	}

	/**
	 * The character offset places from the read position, or 0 outside the text.
	 */
	public char peek(int offset) {
		int i = position + offset;
		return i >= 0 && i < count ? chars[i] : 0;
	}

	public void advance() {
		position++;
	}
}
