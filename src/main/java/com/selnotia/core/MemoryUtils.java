package com.selnotia.core;

/**
 * Operations on byte arrays.
 */
public class MemoryUtils {
	private MemoryUtils() {
	}

	/** Sets len bytes from off to zero. */
	public static void memzero(byte[] buf, int off, int len) {
		java.util.Arrays.fill(buf, off, off + len, (byte) 0);
	}
}
