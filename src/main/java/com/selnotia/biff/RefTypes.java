/*
 * Holds eight shared error descriptors, built once in a static initializer, each binding
 * StringResources to a numeric code. The class is also a RecordException that can be built with no
 * arguments or from one descriptor.
 */
package com.selnotia.biff;

import com.selnotia.util.RecordException;
import com.selnotia.util.XlsException;

public class RefTypes extends RecordException {
    public static final XlsException.ErrorDescriptor cellRef;
    public static final XlsException.ErrorDescriptor areaRef;
    public static final XlsException.ErrorDescriptor rowRef;
    public static final XlsException.ErrorDescriptor colRef;
    public static final XlsException.ErrorDescriptor rangeRef;
    public static final XlsException.ErrorDescriptor nameRef;

    public static final XlsException.ErrorDescriptor stringRef;
    public static final XlsException.ErrorDescriptor boolRef;

    public RefTypes() {

    }

    public RefTypes(XlsException.ErrorDescriptor errorDescriptor) {
        super(errorDescriptor);
    }

    static {
        // The descriptors are created when the class first initializes, so every use of a field
        // sees the same instance. areaRef, rowRef and colRef pass an extra short argument; the
        // other five use the two-argument form.
        cellRef = new XlsException.ErrorDescriptor(StringResources.class, 0x40000025);
        areaRef = new XlsException.ErrorDescriptor(StringResources.class, 0x40000010, (short)35);
        rowRef = new XlsException.ErrorDescriptor(StringResources.class, 0x40000013, (short)14);
        colRef = new XlsException.ErrorDescriptor(StringResources.class, 0x4000001a, (short)14);
        rangeRef = new XlsException.ErrorDescriptor(StringResources.class, 0x4000001b);
        nameRef = new XlsException.ErrorDescriptor(StringResources.class, 0x4000001c);

        stringRef = new XlsException.ErrorDescriptor(StringResources.class, 0x4000002c);
        boolRef = new XlsException.ErrorDescriptor(StringResources.class, 0x4000002d);
    }
}
