package com.selnotia.core;

/**
 * Tests on texts that may be null.
 */
public final class TextUtil {

	private TextUtil() {
	}

	/** True for null or the empty text. */
	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}

	/** True for null, the empty text or, with blankIsEmpty, a text of blanks only. */
	public static boolean isEmpty(String text, boolean blankIsEmpty) {
		return text == null || (blankIsEmpty ? text.trim().isEmpty() : text.isEmpty());
	}

	/** The text has characters; with blankIsText false, characters other than blanks. */
	public static boolean hasText(String text, boolean blankIsText) {
		return !isEmpty(text, !blankIsText);
	}
}
