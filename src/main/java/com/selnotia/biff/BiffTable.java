package com.selnotia.biff;

import com.selnotia.util.IndexEntry;

import java.util.ArrayList;

/**
 * A table of a book whose entries are written by their position: fonts, cell formats, names,
 * sheets. flush numbers the entries by their position before a file is written.
 */
public class BiffTable<T> extends ArrayList<T> {

	/** Gives every indexed entry its position as its index in the file. */
	public void flush() {
		for (int i = 0; i < size(); i++)
			if (get(i) instanceof IndexEntry)
				((IndexEntry) get(i)).setLegacyNewIndex(i);
			else if (get(i) instanceof BookName)
				((BookName) get(i)).setIndex(i);
	}

	/** Numbers the entries and frees the room no entry takes. */
	public void close() {
		flush();
		trimToSize();
	}

	private int defaultIndex;

	/** The position of the entry used where none is set, such as the default cell format. */
	public int defaultIndex() {
		return defaultIndex;
	}

	public void setDefaultIndex(int index) {
		defaultIndex = index;
	}

	/** Drops the empty slots at the end and renumbers the entries, before a file is written. */
	public void prune() {
		while (size() > defaultIndex + 1 && get(size() - 1) == null)
			remove(size() - 1);
		close();
	}
}
