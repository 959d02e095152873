package com.selnotia.core;

/**
 * Makes the records of one type (its key).
 */
public class RecordFactory {
	private final RecordType.Key type;

	public RecordFactory(RecordType.Key type) {
		this.type = type;
	}

	/** The type of the records the factory makes. */
	public RecordType.Key getType() {
		return type;
	}
}
