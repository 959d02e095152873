package com.selnotia.util;

/**
 * Sizes of small parts drawn inside a box.
 */
public final class ByteUtils {

	private ByteUtils() {
	}

	/**
	 * The side of a square part (a drop button's arrow box) of the wanted size that fits the box
	 * width by height: the wanted size, at most the box's shorter side, never below 0.
	 */
	public static int scaleToFit(int width, int height, int size) {
		return Math.max(0, Math.min(size, Math.min(width, height)));
	}
}
