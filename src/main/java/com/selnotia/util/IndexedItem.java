package com.selnotia.util;

/**
 * An entry of an index table that copies itself through two steps its subclass gives: an empty
 * instance (createEmpty) filled with the values of the source (copyValues).
 */
public abstract class IndexedItem extends IndexEntry {

	protected IndexedItem() {
	}

	public abstract Copyable2 createEmpty(CopyInfo copyInfo);

	public abstract void copyValues(Constraint source, CopyInfo copyInfo);

	@Override
	public Copyable2 newInstance(CopyInfo copyInfo) {
		return createEmpty(copyInfo);
	}

	@Override
	public void copy(Constraint source, CopyInfo copyInfo) {
		copyValues(source, copyInfo);
	}

	/** The copy of this entry for a copy operation. */
	public Constraint copyFor(CopyInfo copyInfo) {
		return clone(copyInfo);
	}

	/** The entry has been given its index in the new table. */
	public boolean hasLegacyIndex() {
		return isLegacyNewIndexDefined();
	}
}
