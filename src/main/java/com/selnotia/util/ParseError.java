/*
 * An XlsException for parse failures. The no-argument constructor uses fallbackType, which is
 * built from the same arguments as primaryType.
 */
package com.selnotia.util;

import com.selnotia.chart.ref.ErrorCodes;

/** A subclass of XlsException with a default error descriptor. */
public class ParseError extends XlsException {

    public ParseError() {
        this(fallbackType);
    }

    public ParseError(ErrorDescriptor errorType) {
        super(errorType);
    }

    public ParseError(Throwable cause) {
        super(cause);
    }

    public static final ErrorDescriptor primaryType = new ErrorDescriptor(
        ErrorCodes.class, 1073741829, (short) 12);

    public static final ErrorDescriptor fallbackType = new ErrorDescriptor(
        ErrorCodes.class, 1073741829, (short) 12);

}
