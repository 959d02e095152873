package com.selnotia.chart.ref;

import com.selnotia.util.ChildErrorType;
import com.selnotia.util.XlsException;

/**
 * A pivot field setting or reference is not valid. The descriptors name its messages in the pivot resource table.
 */
public class InvalidRangeException extends ChildErrorType {

    public static final XlsException.ErrorDescriptor FIELD_ALREADY_USED =
        new XlsException.ErrorDescriptor(PivotResourceNames.class, 0x40000058);
    public static final XlsException.ErrorDescriptor FLAGS_NOT_ALLOWED =
        new XlsException.ErrorDescriptor(PivotResourceNames.class, 0x40000059);
    public static final XlsException.ErrorDescriptor INVALID_REF =
        new XlsException.ErrorDescriptor(PivotResourceNames.class, 0x4000005a);
    public static final XlsException.ErrorDescriptor SUBTOTALS_PRESENT =
        new XlsException.ErrorDescriptor(PivotResourceNames.class, 0x4000005b);
    public static final XlsException.ErrorDescriptor UNSUPPORTED_FUNCTION =
        new XlsException.ErrorDescriptor(PivotResourceNames.class, 0x4000005c);

    public InvalidRangeException(XlsException.ErrorDescriptor descriptor) {
        super(descriptor);
    }
}
