package com.selnotia.g;

/**
 * Arithmetic of the sizes the XML files write: column widths in pixels and the like.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    /** The whole number nearest to value, halves rounded up. */
    public static double round(double value) {
        return Math.floor(value + 0.5);
    }
}
