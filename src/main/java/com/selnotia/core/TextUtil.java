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

	/** The text as a label shows it on one line: empty for null, breaks and tabs as spaces. */
	public static String toDisplayText(String text) {
		if (text == null)
			return "";
		StringBuilder b = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			b.append(c == '\r' || c == '\n' || c == '\t' ? ' ' : c);
		}
		return b.toString();
	}
}
