package com.selnotia.util;

/** XlsException subclass created from an error descriptor. */
public class ChildErrorType
    extends XlsException
{
    /**
     * The descriptor is passed through unchanged to XlsException.
     */
    public ChildErrorType(ErrorDescriptor errorType) {
        super(errorType);
    }

}
