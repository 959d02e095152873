package com.selnotia.util;

/**
 * The common protocol of the engine's value objects: a copy for a copy operation, ordering,
 * equality with and without a copy context, emptiness and release.
 */
public interface Constraint {

	Constraint clone(CopyInfo copyInfo);

	int compare(Constraint o);

	int compare(Constraint o, CollateInfo collateInfo);

	boolean equals(Constraint o);

	boolean equals(Constraint o, CopyInfo copyInfo);

	boolean isEmpty();

	void dispose();
}
