package com.selnotia.sheet;

/** A named piece of data a workbook keeps for its callers: a text value and its type. */
public class DataEntry {
	public final String name;
	public String value;
	public String type;

	public DataEntry(String name, String value, String type) {
		this.name = name;
		this.value = value;
		this.type = type;
	}
}
