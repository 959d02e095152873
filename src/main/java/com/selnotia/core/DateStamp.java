package com.selnotia.core;

/**
 * A date and time as the sheet printer stamps headers with it (see DateTime).
 */
public class DateStamp extends DateTime {

	public void setToday(Object context) {
		setDate(context);
	}

	public void setNow(Object context) {
		setTime(context);
	}

	public void clearTime() {
		dateOnly();
	}

	public void clearDate(boolean keep) {
		timeOnly(keep);
	}
}
