package com.selnotia.util;

/**
 * A copyable object told apart from others by identity only (a book, a sheet, a shared context):
 * it is equal to itself alone, and a clone is a new instance filled from it.
 */
public interface IdentityConstraint extends Copyable {

	default Constraint clone(CopyInfo info) {
		Copyable copy = newInstance(info);
		copy.copy(this, info);
		return copy;
	}

	default int compare(Constraint o) {
		return o == this ? 0 : 1;
	}

	default int compare(Constraint o, CollateInfo collateInfo) {
		return compare(o);
	}

	default boolean equals(Constraint o) {
		return o == this;
	}

	default boolean equals(Constraint o, CopyInfo info) {
		return o == this;
	}
}
