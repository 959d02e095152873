package com.selnotia.base;

import com.selnotia.util.CopyInfo;

/**
 * An object shared by the objects that own it: a copy operation gives each owner's copy the one
 * copy of it (getCopy), and copies the state of a source into it (assign).
 */
public interface SharedCopyable {

	/** True when the object is part of what the copy operation copies. */
	boolean belongsTo(CopyInfo copyInfo);

	/** The copy of the object for the copy operation, made the first time it is asked for. */
	SharedCopyable getCopy(CopyInfo copyInfo);

	/** Takes the state of source into this object. */
	void assign(SharedCopyable source, CopyInfo copyInfo);
}
