package com.selnotia.chart.ref;

import com.selnotia.util.ChildErrorType;
import com.selnotia.util.XlsException;

/**
 * A change to a pivot field or its grouping was refused. The descriptors name its messages in the pivot resource table.
 */
public class PropertyKeys extends ChildErrorType {

    public static final XlsException.ErrorDescriptor AXIS_NOT_ALLOWED =
        new XlsException.ErrorDescriptor(PivotResourceNames.class, 0x40000040);
    public static final XlsException.ErrorDescriptor EMPTY_INPUT =
        new XlsException.ErrorDescriptor(PivotResourceNames.class, 0x40000041);
    public static final XlsException.ErrorDescriptor FIELD_GROUPED =
        new XlsException.ErrorDescriptor(PivotResourceNames.class, 0x40000042);
    public static final XlsException.ErrorDescriptor FORMULA_INPUT =
        new XlsException.ErrorDescriptor(PivotResourceNames.class, 0x40000043);
    public static final XlsException.ErrorDescriptor INVALID_BOUNDS =
        new XlsException.ErrorDescriptor(PivotResourceNames.class, 0x40000044);
    public static final XlsException.ErrorDescriptor NOT_EDITABLE =
        new XlsException.ErrorDescriptor(PivotResourceNames.class, 0x40000045);
    public static final XlsException.ErrorDescriptor NO_LINK =
        new XlsException.ErrorDescriptor(PivotResourceNames.class, 0x40000046);
    public static final XlsException.ErrorDescriptor RANGE_IN_USE =
        new XlsException.ErrorDescriptor(PivotResourceNames.class, 0x40000047);
    public static final XlsException.ErrorDescriptor TOO_MANY_ITEMS =
        new XlsException.ErrorDescriptor(PivotResourceNames.class, 0x40000048);

    public PropertyKeys(XlsException.ErrorDescriptor descriptor) {
        super(descriptor);
    }
}
