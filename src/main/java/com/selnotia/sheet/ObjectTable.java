package com.selnotia.sheet;

import java.util.ArrayList;

/**
 * A table of a book that the properties of its shapes refer into (positions, pictures, anchors):
 * each distinct value once.
 */
public class ObjectTable {
	private final ArrayList<Object> values = new ArrayList<Object>();

	public int size() {
		return values.size();
	}

	public Object get(int index) {
		return values.get(index);
	}

	/** The entry of the table equal to value, added when the table has none. */
	public Object intern(Object value) {
		if (value == null)
			return null;
		int i = values.indexOf(value);
		if (i >= 0)
			return values.get(i);
		values.add(value);
		return value;
	}

	/**
	 * The entry of this table for value, an entry of the table from of another book: an equal
	 * entry, or a copy of value added to this table.
	 */
	public Object translate(ObjectTable from, Object value, CloneSource context) {
		if (value == null || from == this)
			return value;
		int i = values.indexOf(value);
		if (i >= 0)
			return values.get(i);
		Object copy = com.selnotia.base.CopySupport.copyOf(value, context);
		values.add(copy);
		return copy;
	}
}
