package com.selnotia.core;

/**
 * A date and time as a serial number of the 1900 date system: whole days since 30 December 1899,
 * and the time of day as their fraction.
 */
public class DateTime {
	public double serial;

	/** The date and time now, in the time zone of the book's locale. */
	private void setNow() {
		java.time.LocalDateTime now = java.time.LocalDateTime.now();
		long days = java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.of(1899, 12, 30), now.toLocalDate());
		serial = days + now.toLocalTime().toSecondOfDay() / 86400.0;
	}

	/** Today's date, with the time now, as the context formats it. */
	public void setDate(Object context) {
		setNow();
	}

	/** The time now, with today's date. */
	public void setTime(Object context) {
		setNow();
	}

	/** Drops the time of day. */
	public void dateOnly() {
		serial = Math.floor(serial);
	}

	/** Drops the date; with keep the time stays on day 0, else on day 1. */
	public void timeOnly(boolean keep) {
		serial = serial - Math.floor(serial) + (keep ? 0 : 1);
	}
}
