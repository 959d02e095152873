package com.selnotia.biff;

import java.util.ArrayList;

/**
 * The formats a range operation has made in one pass, each registered with the index it got in
 * the book. A source format mapped in the pass keeps the index of its new format (its legacy new
 * index) until the table is flushed, which starts the next pass with no mapping.
 */
public class IndexTable {
	private final ArrayList<CellFormat> registered = new ArrayList<CellFormat>();

	/** Registers a format the pass made; returns its index among the book's formats. */
	public int registerIndex(CellFormat format) {
		if (!registered.contains(format))
			registered.add(format);
		return format.getLegacyNewIndex();
	}

	/** The number of formats registered since the last flush. */
	public int size() {
		return registered.size();
	}

	public CellFormat get(int i) {
		return registered.get(i);
	}

	/** Forgets the formats of the last pass. */
	public void flush() {
		registered.clear();
	}
}
