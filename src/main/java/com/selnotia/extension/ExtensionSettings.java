package com.selnotia.extension;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings the extensions of a book (add-ins) keep with it, by name.
 */
public class ExtensionSettings {

	private final Map<String, String> values = new LinkedHashMap<String, String>();

	public String get(String name) {
		return values.get(name);
	}

	public void set(String name, String value) {
		if (value == null)
			values.remove(name);
		else
			values.put(name, value);
	}

	public Iterable<String> getNames() {
		return values.keySet();
	}

	public boolean isEmpty() {
		return values.isEmpty();
	}
}
