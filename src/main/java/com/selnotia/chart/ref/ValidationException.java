package com.selnotia.chart.ref;

import com.selnotia.util.ChildErrorType;
import com.selnotia.util.XlsException;

/**
 * A value entered into a pivot table is not valid there. The descriptors name its messages in the pivot resource table.
 */
public class ValidationException extends ChildErrorType {

    public static final XlsException.ErrorDescriptor DATA_NOT_PLACED =
        new XlsException.ErrorDescriptor(PivotResourceNames.class, 0x40000062);
    public static final XlsException.ErrorDescriptor RESERVED_NAME =
        new XlsException.ErrorDescriptor(PivotResourceNames.class, 0x40000063);

    public ValidationException(XlsException.ErrorDescriptor descriptor) {
        super(descriptor);
    }
}
