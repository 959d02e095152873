package com.selnotia.core;

/**
 * Raises the book's errors by their code.
 */
public final class ExceptionUtil {
	private ExceptionUtil() {
	}

	public static void throwSXException(short code) throws com.selnotia.util.XlsException {
		com.selnotia.util.ArrayUtil.throwSXException(code);
	}
}
