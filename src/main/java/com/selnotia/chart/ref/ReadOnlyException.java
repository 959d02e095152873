package com.selnotia.chart.ref;

import com.selnotia.util.ChildErrorType;
import com.selnotia.util.XlsException;

/**
 * The pivot table is locked and cannot be changed. The descriptors name its messages in the pivot resource table.
 */
public class ReadOnlyException extends ChildErrorType {

    public static final XlsException.ErrorDescriptor MESSAGE =
        new XlsException.ErrorDescriptor(PivotResourceNames.class, 0x40000060);

    public ReadOnlyException(XlsException.ErrorDescriptor descriptor) {
        super(descriptor);
    }
}
