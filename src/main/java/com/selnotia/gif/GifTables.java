package com.selnotia.gif;

/**
 * Fixed bytes of the image file the encoder writes.
 */
final class GifTables {

    /** The PNG file signature. */
    static final int[] HEADER = { 137, 80, 78, 71, 13, 10, 26, 10 };

    private GifTables() {
    }
}
