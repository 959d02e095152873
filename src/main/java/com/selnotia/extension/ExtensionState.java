package com.selnotia.extension;

import java.util.HashMap;
import java.util.Map;

/**
 * What the extensions of a book (add-ins) keep while the book is open, by name; it is not saved.
 */
public class ExtensionState {

	private final Map<String, Object> values = new HashMap<String, Object>();

	public Object get(String name) {
		return values.get(name);
	}

	public void set(String name, Object value) {
		if (value == null)
			values.remove(name);
		else
			values.put(name, value);
	}

	public void clear() {
		values.clear();
	}
}
