package com.selnotia.engine;

/**
 * The parts of a date and time given as a serial number of the 1900 date system (mode 0) or of
 * the 1904 one (mode 1).
 */
public class DateParts {
	private final double serial;
	public int year, month, day, hour, minute, second;

	public DateParts(double serial) {
		this.serial = serial;
		setMode(0);
	}

	public void setMode(int mode) {
		java.time.LocalDate origin = mode == 1 ? java.time.LocalDate.of(1904, 1, 1) : java.time.LocalDate.of(1899, 12, 30);
		long days = (long) Math.floor(serial);
		java.time.LocalDate date = origin.plusDays(days + Math.round((serial - days) * 86400) / 86400);
		year = date.getYear();
		month = date.getMonthValue();
		day = date.getDayOfMonth();
		long seconds = Math.round((serial - days) * 86400);
		hour = (int) (seconds / 3600 % 24);
		minute = (int) (seconds / 60 % 60);
		second = (int) (seconds % 60);
	}
}
