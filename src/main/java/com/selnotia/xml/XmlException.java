package com.selnotia.xml;

/**
 * Signals a failure of the StAX parser underneath an ElementReader, or markup that does not fit
 * what the reader expects.
 */
public class XmlException extends com.selnotia.core.BookException {

    public XmlException(String message) {
        super((short) 0, message, null);
    }

    public XmlException(Throwable cause) {
        super((short) 0, cause != null ? cause.getMessage() : null, cause);
    }
}
