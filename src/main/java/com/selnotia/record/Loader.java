package com.selnotia.record;

/**
 * The loading of drawn objects from a file.
 */
public final class Loader {

	private Loader() {
	}

	/** A drawn object as the loader hands it in: its place, and the name the file gives it. */
	public interface Entry extends ObjectCreator {

		/** The object's name, or null when the file gives none. */
		String getName();
	}
}
