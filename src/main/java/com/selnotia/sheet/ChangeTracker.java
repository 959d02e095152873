package com.selnotia.sheet;

/** Counts the changes a book's hooks have been told of since the last reset, outside batches. */
public class ChangeTracker {
	private int count;

	public synchronized void changed() {
		count++;
	}

	public synchronized int getCount() {
		return count;
	}

	public synchronized void reset() {
		count = 0;
	}
}
