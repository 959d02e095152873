package com.selnotia.util;

/**
 * The state of one sort run of a SortableList, handed to each comparison.
 */
public class SortContext {
	private final boolean descending;

	public SortContext(boolean descending) {
		this.descending = descending;
	}

	public boolean isDescending() {
		return descending;
	}
}
