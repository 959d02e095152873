package com.selnotia.util;

/**
 * Tests on strings that may be null.
 */
public class StringUtil {

	private StringUtil() {
	}

	/**
	 * True for null or an empty string; with trim, also for a string of blanks only.
	 */
	public static boolean isEmpty(String text, boolean trim) {
		return text == null || (trim ? text.trim().length() == 0 : text.length() == 0);
	}

	public static boolean isEmpty(String text) {
		return isEmpty(text, false);
	}

	public static boolean isNotEmpty(String text, boolean trim) {
		return !isEmpty(text, trim);
	}

	/**
	 * True when the string holds something other than blanks.
	 */
	public static boolean hasText(String text) {
		return !isEmpty(text, true);
	}

	/** True when the string is not empty; with trim, when it holds something other than blanks. */
	public static boolean hasText(String text, boolean trim) {
		return !isEmpty(text, trim);
	}
}
