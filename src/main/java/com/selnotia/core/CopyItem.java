package com.selnotia.core;

import com.selnotia.biff.CopyContext;
import com.selnotia.util.Copyable;

/**
 * An object a copy of a book or sheet makes a copy of: it makes the node of the copy
 * (createNode) and copies itself into it (copyTo).
 */
public interface CopyItem extends Copyable {

	/** A new, empty node of this kind for the copy. */
	CopyItem createNode(CopyContext context);

	/** Copies this object into clone, a node createNode made. */
	void copyTo(Copyable clone, CopyContext context);
}
