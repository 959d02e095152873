/*
 * Defines an exception that can be built from any error descriptor, or from a fixed default
 * descriptor when none is given.
 */
package com.selnotia.util;

import com.selnotia.chart.ref.ErrorCodes;

/** Exception using a default error descriptor. */
public class DefaultErrorType extends XlsException {

    public DefaultErrorType() {
        // Uses defaultType, not alternateType.
        this(defaultType);
    }

    public DefaultErrorType(ErrorDescriptor errorType) { super(errorType); }

    public static final ErrorDescriptor defaultType = new ErrorDescriptor(
        ErrorCodes.class, 1073741824, (short) 2);

    /**
     * Neither constructor selects this descriptor by itself, so it takes effect only when passed
     * to the one-argument constructor.
     */
    public static final ErrorDescriptor alternateType = new ErrorDescriptor(
        ErrorCodes.class, 1073741825, (short) 25);


}
