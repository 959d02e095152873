package com.selnotia.sheet;

/**
 * Names made from a pattern: "Sheet%1" with a number for %1.
 */
public final class NameFormatter {

	private NameFormatter() {
	}

	/** The pattern with each %1 replaced by the argument. */
	public static String substitute(String pattern, String argument) {
		return pattern.replace("%1", argument);
	}
}
