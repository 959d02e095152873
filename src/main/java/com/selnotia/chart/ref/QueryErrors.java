package com.selnotia.chart.ref;

import com.selnotia.biff.RefTypes;
import com.selnotia.util.XlsException;

/**
 * Error descriptors for query references, each pairing the pivot resource table with a message id. The ids are not
 * contiguous, so a new id cannot be found by counting up from ERR_ROW.
 */
public class QueryErrors extends RefTypes
{
    public static final XlsException.ErrorDescriptor ERR_ROW = new XlsException.ErrorDescriptor(PivotResourceNames.class, 1073741851);
    public static final XlsException.ErrorDescriptor ERR_COL = new XlsException.ErrorDescriptor(PivotResourceNames.class, 1073741852);
    public static final XlsException.ErrorDescriptor ERR_NAME = new XlsException.ErrorDescriptor(PivotResourceNames.class, 1073741855);
    public static final XlsException.ErrorDescriptor ERR_TYPE = new XlsException.ErrorDescriptor(PivotResourceNames.class, 1073741856);
    public static final XlsException.ErrorDescriptor ERR_RANGE = new XlsException.ErrorDescriptor(PivotResourceNames.class, 1073741857);
    public static final XlsException.ErrorDescriptor ERR_VALUE = new XlsException.ErrorDescriptor(PivotResourceNames.class, 1073741858);
    public static final XlsException.ErrorDescriptor ERR_REF = new XlsException.ErrorDescriptor(PivotResourceNames.class, 1073741859);
}
