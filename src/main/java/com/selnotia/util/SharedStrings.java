package com.selnotia.util;

import java.util.ArrayList;

/** The shared strings a file keeps once and cells point to by their number. */
public class SharedStrings {
	private final ArrayList<TextBuffer> strings = new ArrayList<TextBuffer>();

	public int add(TextBuffer text) {
		strings.add(text);
		return strings.size() - 1;
	}

	public TextBuffer get(int i) {
		return i >= 0 && i < strings.size() ? strings.get(i) : null;
	}

	public int size() {
		return strings.size();
	}
}
