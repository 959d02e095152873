package com.selnotia.util;

/**
 * An object kept in a list of its owner, that can tell the index of that owner.
 */
public interface IndexedObject {

	/**
	 * The index of the object's owner in its own list.
	 */
	int getOwnerIndex();
}
