package com.selnotia.shape;

/**
 * The import of the drawn objects of a sheet from a file.
 */
public final class Importer {

	private Importer() {
	}

	/** A drawn object as the import hands it in (a loader entry under the import's name). */
	public interface Record extends ObjectRecord, com.selnotia.record.Loader.Entry {
	}
}
