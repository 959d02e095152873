package com.selnotia.util;

/**
 * Holds a value that is made on first use: get makes it with create, and clear drops it so the
 * next get makes a new one.
 */
public abstract class LazyHolder {

	/** A value a holder makes. */
	public interface Value {
	}

	/** The object a holder's value belongs to. */
	public interface Owner {
	}

	private Value value;

	protected abstract Value create();

	/** The owner of the value; none by default. */
	protected Owner getOwner() {
		return null;
	}

	public synchronized Value get() {
		if (value == null)
			value = create();
		return value;
	}

	public Value getValue() {
		return get();
	}

	public synchronized void set(Value value) {
		this.value = value;
	}

	public synchronized boolean isSet() {
		return value != null;
	}

	public boolean hasValue() {
		return isSet();
	}

	public boolean isCreated() {
		return isSet();
	}

	public synchronized void clear() {
		value = null;
	}
}
