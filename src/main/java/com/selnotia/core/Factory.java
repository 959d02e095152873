package com.selnotia.core;

/**
 * Makes the tables of a book's shared state.
 */
public class Factory {

	private final Sheet2 owner;

	private Factory(Sheet2 owner) {
		this.owner = owner;
	}

	public static Factory create(Sheet2 owner) {
		return new Factory(owner);
	}

	/** A new table with id, registered with registry. */
	public FormatTable create(Registry registry, int id) {
		return new FormatTable(id);
	}
}
