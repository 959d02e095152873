package com.selnotia.common;

/**
 * A text buffer a cell or range reference is written into (A1 notation).
 */
public class RefBuffer extends com.selnotia.util.TextBuffer {

	public RefBuffer() {
	}
}
