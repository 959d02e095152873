package com.selnotia.util;

/**
 * The data of a pivot table could not be laid out on its sheet.
 */
public class DataException extends ChildErrorType {

    public DataException(XlsException.ErrorDescriptor descriptor) {
        super(descriptor);
    }
}
