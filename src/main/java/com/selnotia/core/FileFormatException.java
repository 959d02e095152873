package com.selnotia.core;

import java.io.IOException;

/**
 * A file whose content doesn't follow its format: a record cut short, a length out of range.
 */
public class FileFormatException extends IOException {
	public FileFormatException() {
		super("invalid file format");
	}
}
