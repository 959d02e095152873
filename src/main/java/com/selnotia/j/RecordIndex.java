package com.selnotia.j;

/**
 * An index of the records a sheet places on ranges of cells (merged areas, tables), found by the
 * range they share cells with.
 */
public interface RecordIndex {

	/** Walks the records one query found; closed once the walk is done. */
	interface RecordIterator {

		boolean hasNext();

		Object next();

		void close();
	}

	/** The records of kind (null for every kind) that share a cell with the range. */
	RecordIterator find(Object kind, int row1, int col1, int row2, int col2);
}
