package com.selnotia.util;

/**
 * A table of the character ranges that names (of sheets, books and defined names) may use without
 * quotes in references. Exceptions are characters inside the ranges that still need quotes;
 * non-exceptions are characters outside them that do not.
 */
public abstract class AbstractRangeTable extends CacheEntry {

	private static final int CACHE_TYPE = 0x524E47;

	private char[] starts = new char[16];
	private char[] ends = new char[16];
	private int count;
	private String exceptions = "";
	private String nonExceptions = "";

	public static int getCacheType() {
		return CACHE_TYPE;
	}

	protected AbstractRangeTable() {
		super(CACHE_TYPE);
		initRanges();
	}

	protected abstract void initRanges();

	protected void addRange(char first, char last, String name) {
		if (count == starts.length) {
			char[] s = new char[count * 2], e = new char[count * 2];
			System.arraycopy(starts, 0, s, 0, count);
			System.arraycopy(ends, 0, e, 0, count);
			starts = s;
			ends = e;
		}
		starts[count] = first;
		ends[count++] = last;
	}

	protected void addExceptions(String chars) {
		exceptions += chars;
	}

	protected void addNonExceptions(String chars) {
		nonExceptions += chars;
	}

	public void setLocaleId(int lcid) {
		variant = lcid;
		cacheKey = lcid;
	}

	public boolean inRanges(char c) {
		for (int i = 0; i < count; i++)
			if (c >= starts[i] && c <= ends[i])
				return true;
		return false;
	}

	/**
	 * A character a name may hold unquoted: a letter, digit, '_' or '.' of the ranges that is not
	 * an exception, or a non-exception.
	 */
	public boolean isNameChar(char c) {
		if (nonExceptions.indexOf(c) >= 0)
			return true;
		return inRanges(c) && exceptions.indexOf(c) < 0 && (Character.isLetterOrDigit(c) || c == '_' || c == '.');
	}

	/**
	 * Whether name needs quotes in a reference: when it is empty, starts with a digit or '.',
	 * holds a character that is not a name character, or could be read as a cell reference.
	 */
	public boolean needsQuote(String name) {
		if (name == null || name.length() == 0)
			return true;
		char first = name.charAt(0);
		if (Character.isDigit(first) || first == '.')
			return true;
		for (int i = 0; i < name.length(); i++)
			if (!isNameChar(name.charAt(i)))
				return true;
		return looksLikeReference(name);
	}

	private static boolean looksLikeReference(String name) {
		String s = name.toUpperCase();
		if (s.matches("\\$?[A-Z]{1,3}\\$?[0-9]+"))
			return true;
		return s.matches("R[0-9]*C[0-9]*") || s.equals("R") || s.equals("C");
	}
}
