package com.selnotia.sheet;

/**
 * The editor of the text of an object open over a sheet view: the view ends it when it must.
 */
public interface EditListener {
	/** Ends the edit, keeping the text when commit is true. */
	void stop(boolean commit);
}
