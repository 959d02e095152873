package com.selnotia.core;

/**
 * A worker slot of the shared book state: holds the object a worker is busy with.
 */
public class Slot {

	private final Sheet2 owner;
	private Object value;

	public Slot(Sheet2 owner) {
		this.owner = owner;
	}

	public Sheet2 getOwner() {
		return owner;
	}

	public synchronized Object get() {
		return value;
	}

	public synchronized void set(Object value) {
		this.value = value;
	}
}
