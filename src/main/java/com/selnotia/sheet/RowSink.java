package com.selnotia.sheet;

import java.util.ArrayList;

/**
 * The stretches of rows or columns the pages of a print range take along one axis, in order.
 */
public class RowSink {
	private final ArrayList<CellOffset> pages = new ArrayList<CellOffset>();

	/** Adds the page from first to last. */
	public void add(int first, int last) {
		pages.add(new CellOffset(first, last));
	}

	public void emit(int first, int last) {
		add(first, last);
	}

	public int size() {
		return pages.size();
	}

	public int count() {
		return size();
	}

	public CellOffset get(int index) {
		return pages.get(index);
	}
}
