package com.selnotia.sheet;

import java.util.ArrayList;

/** Entries (name and value) a file carries beyond what the workbook model keeps, kept to be written back. */
public class Extras {
	private final ArrayList<Entry> entries = new ArrayList<Entry>();

	public static class Entry {
		public final String name;
		public final String value;

		public Entry(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}

	public Entry add(String name, String value) {
		Entry e = new Entry(name, value);
		entries.add(e);
		return e;
	}

	public int size() {
		return entries.size();
	}

	public Entry get(int i) {
		return entries.get(i);
	}
}
