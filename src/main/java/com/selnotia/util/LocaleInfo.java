package com.selnotia.util;

import com.selnotia.core.ArrayFormula;

/**
 * A text buffer that formatted values are written into: numbers, dates, labels and the results
 * of searches and filters.
 */
public class LocaleInfo extends TextBuffer {

	public LocaleInfo() {
	}

	public LocaleInfo(String text) {
		super(text);
	}

	public void appendInt(int value) {
		append(value);
	}

	public void appendAll(ArrayFormula text) {
		append(text);
	}

	/**
	 * Turns the text into a string literal: in double quotes, each double quote doubled.
	 */
	public void emitString() {
		String text = toString();
		clear();
		append('"');
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '"')
				append('"');
			append(c);
		}
		append('"');
	}

	/**
	 * Drops the spaces and control characters at both ends of the text.
	 */
	public void normalize() {
		int start = 0, end = count;
		while (start < end && chars[start] <= ' ')
			start++;
		while (end > start && chars[end - 1] <= ' ')
			end--;
		System.arraycopy(chars, start, chars, 0, end - start);
		count = end - start;
	}

	/**
	 * Looks for pattern (from patternStart on) in the text from offset from on and answers the
	 * offset of the first match, or -1; matchedLen[0] gets the length of the text matched. With
	 * wildcards '?' stands for one character, '*' for any run of them and '~' makes the next
	 * character stand for itself; the characters of ranges are compared without case when
	 * ignoreCase is set.
	 */
	public int search(UnicodeRangeSet ranges, int from, TextBuffer pattern, int patternStart, boolean ignoreCase,
			boolean wildcards, int[] matchedLen) {
		for (int start = Math.max(from, 0); start <= count; start++) {
			int end = matchFrom(ranges, start, pattern, patternStart, ignoreCase, wildcards);
			if (end >= 0) {
				matchedLen[0] = end - start;
				return start;
			}
		}
		return -1;
	}

	/** The end of the longest match of the pattern at ti ('*' takes as much as it can), or -1. */
	private int matchFrom(UnicodeRangeSet ranges, int ti, TextBuffer p, int pi, boolean ignoreCase, boolean wildcards) {
		while (pi < p.count) {
			char c = p.chars[pi];
			if (wildcards && c == '*') {
				while (pi < p.count && p.chars[pi] == '*')
					pi++;
				if (pi == p.count)
					return count;
				for (int k = count; k >= ti; k--) {
					int end = matchFrom(ranges, k, p, pi, ignoreCase, wildcards);
					if (end >= 0)
						return end;
				}
				return -1;
			}
			if (ti >= count)
				return -1;
			if (wildcards && c == '~' && pi + 1 < p.count)
				c = p.chars[++pi];
			else if (wildcards && c == '?') {
				ti++;
				pi++;
				continue;
			}
			if (!sameChar(ranges, chars[ti], c, ignoreCase))
				return -1;
			ti++;
			pi++;
		}
		return ti;
	}

	private static boolean sameChar(UnicodeRangeSet ranges, char a, char b, boolean ignoreCase) {
		if (a == b)
			return true;
		if (!ignoreCase || (ranges != null && !ranges.inRanges(a)))
			return false;
		return Character.toUpperCase(a) == Character.toUpperCase(b)
				|| Character.toLowerCase(a) == Character.toLowerCase(b);
	}

	/**
	 * A copy of the text, for the caller to keep.
	 */
	public TextBuffer toText() {
		return new TextBuffer(this);
	}
}
