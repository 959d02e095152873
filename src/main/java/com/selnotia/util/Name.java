package com.selnotia.util;

/**
 * A name read in texts, such as a month, a weekday or a half-day name, with the character table
 * of the locale it belongs to.
 */
public class Name {

	public final char[] data;
	private final AbstractRangeTable table;

	public Name(AbstractRangeTable table, String name) {
		this.table = table;
		this.data = name.toCharArray();
	}

	public AbstractRangeTable getTable() {
		return table;
	}

	public boolean isEmpty() {
		return data.length == 0;
	}

	@Override
	public String toString() {
		return new String(data);
	}
}
