package com.selnotia.chart.ref;

import com.selnotia.util.ChildErrorType;
import com.selnotia.util.XlsException;

/**
 * An operation on the items of a pivot field was refused. The descriptors name its messages in the pivot resource table.
 */
public class FieldException extends ChildErrorType {

    public static final XlsException.ErrorDescriptor INVALID_CURRENT_ITEM =
        new XlsException.ErrorDescriptor(PivotResourceNames.class, 0x40000050);
    public static final XlsException.ErrorDescriptor NO_VISIBLE_ITEM =
        new XlsException.ErrorDescriptor(PivotResourceNames.class, 0x40000051);
    public static final XlsException.ErrorDescriptor RESTRICTED_REFERENCE =
        new XlsException.ErrorDescriptor(PivotResourceNames.class, 0x40000052);
    public static final XlsException.ErrorDescriptor TOO_MANY_ITEMS =
        new XlsException.ErrorDescriptor(PivotResourceNames.class, 0x40000053);

    public FieldException(XlsException.ErrorDescriptor descriptor) {
        super(descriptor);
    }
}
