package com.selnotia.storage;

import java.io.IOException;
import java.io.InputStream;

/**
 * Where the parts of a stored document come from by their path (the entries of a package): a
 * reader opens the part it reads through it.
 */
public interface EntrySource {

	/** The content of the entry at path, or null when there is none. */
	InputStream open(String path) throws IOException;
}
