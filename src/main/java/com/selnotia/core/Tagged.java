package com.selnotia.core;

/**
 * An item whose changes are recorded by kind. Each kind is a tag; the tag numbers the changes of
 * its kind, and the item refuses tags of kinds it does not know.
 */
public interface Tagged {
	/** A kind of change: next gives the number of the next change of the kind. */
	abstract class Tag extends FormatFields.Field {
		public abstract int next();
	}

	/** Throws when the item does not record changes of kind. */
	void checkTag(Tag kind) throws ModelException;
}
