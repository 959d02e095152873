package com.selnotia.xml;

/**
 * Signals a failure of the StAX parser underneath an ElementReader, or markup that does not fit
 * what the reader expects.
 */
public class XmlException extends Exception {

    public XmlException(String message) {
        super(message);
    }

    public XmlException(Throwable cause) {
        super(cause);
    }
}
