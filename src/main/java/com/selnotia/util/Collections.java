package com.selnotia.util;

/**
 * Iteration over the records an index finds.
 */
public final class Collections {

	private Collections() {
	}

	/**
	 * Walks the records found by one query. It must be closed once the caller is done with it, so
	 * that the index can reuse what the walk held.
	 */
	public interface RecordIterator {

		boolean hasNext();

		Object next();

		void close();
	}
}
