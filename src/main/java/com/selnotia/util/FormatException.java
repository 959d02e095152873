package com.selnotia.util;

/**
 * A value or setting outside what a format allows, such as margins wider than the page, or a
 * failure of the device a format is written to.
 */
public class FormatException extends XlsException {
    /** A value that the format does not allow. */
    public static final short INVALID_VALUE = 1;
    /** A value out of its range, such as a page count of zero. */
    public static final short OUT_OF_RANGE = 2;

    public FormatException() {
        this(INVALID_VALUE);
    }

    public FormatException(short code) {
        super(code);
    }

    public FormatException(Throwable cause) {
        super(INVALID_VALUE, cause);
    }
}
