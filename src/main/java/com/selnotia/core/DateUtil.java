package com.selnotia.core;

/** What a date-time serial number holds: a date (its whole part) and a time (its fraction). */
public final class DateUtil {
	private DateUtil() {
	}

	/** The serial number names a day: 1 or more. */
	public static boolean hasDate(double serial) {
		return serial >= 1;
	}

	/** The serial number has a time of day: a fraction. */
	public static boolean hasTime(double serial) {
		return serial != Math.floor(serial);
	}
}
