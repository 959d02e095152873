package com.selnotia.util;

import java.util.BitSet;

/**
 * A set of format values that records, for each value, whether it was given explicitly and
 * whether it was modified. Each value is named by a Key; a subclass says which keys belong to it
 * (validateKey).
 */
public abstract class PropertyTable extends AbstractArray {

	/**
	 * The name of one value. Each key gets an index of its own when it is made; a kind of key
	 * may count its indices itself.
	 */
	public static class Key {
		private static int nextIndex = 0;
		private final int index;

		public Key() {
			index = allocateIndex();
		}

		public int allocateIndex() {
			synchronized (Key.class) {
				return nextIndex++;
			}
		}

		public int getIndex() {
			return index;
		}
	}

	private final BitSet explicit = new BitSet();
	private final BitSet modified = new BitSet();

	protected PropertyTable() {
	}

	protected PropertyTable(PropertyTable source, CopyInfo copyInfo) {
		super(source, copyInfo);
		explicit.or(source.explicit);
		modified.or(source.modified);
	}

	/**
	 * Throws when key does not belong to this set; every key does unless a subclass says
	 * otherwise.
	 */
	public void validateKey(Key key) throws DefaultErrorType {
	}

	public void setExplicit(Key key, boolean on) {
		validateKey(key);
		explicit.set(key.getIndex(), on);
	}

	public boolean isExplicit(Key key) {
		return explicit.get(key.getIndex());
	}

	public void setModified(Key key, boolean on) {
		validateKey(key);
		modified.set(key.getIndex(), on);
	}

	public boolean isModified(Key key) {
		return modified.get(key.getIndex());
	}

	/** True when some value was modified. */
	public boolean isModified() {
		return !modified.isEmpty();
	}

	/** True when some value was given explicitly. */
	public boolean isSpecified() {
		return !explicit.isEmpty();
	}

	/** Forgets which values were given and modified. */
	public void reset() {
		explicit.clear();
		modified.clear();
	}

	@Override
	public void copy(Constraint source, CopyInfo copyInfo) {
		PropertyTable other = (PropertyTable) source;
		explicit.clear();
		explicit.or(other.explicit);
		modified.clear();
		modified.or(other.modified);
	}

	/** 0 when both sets record the same values, else 1. */
	@Override
	public int compare(Constraint o, CopyInfo copyInfo) {
		if (!(o instanceof PropertyTable))
			return 1;
		PropertyTable other = (PropertyTable) o;
		return explicit.equals(other.explicit) && modified.equals(other.modified) ? 0 : 1;
	}
}
