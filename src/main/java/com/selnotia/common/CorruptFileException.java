package com.selnotia.common;

import com.selnotia.core.BookException;

/**
 * A part of a file holds data that cannot be read.
 */
public class CorruptFileException extends BookException {

    /** The error code of a file that cannot be read. */
    public static final short CODE = 400;

    public CorruptFileException() {
        super(CODE);
    }

    public CorruptFileException(Exception cause) {
        super(CODE, cause);
    }
}
