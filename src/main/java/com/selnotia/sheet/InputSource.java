package com.selnotia.sheet;

/**
 * What the user types a cell's text into, while it is active in a sheet view (see EditInput).
 */
public interface InputSource {
	/** True while cells picked with the mouse go into the text as references. */
	boolean isReferenceMode();
}
