/*
 * Defines an exception built from an XlsException.ErrorDescriptor, along with the descriptors it
 * is thrown with. Each descriptor pairs the PivotResourceNames class with a numeric code.
 * checkRange in ChartOptionsImpl throws it with ERROR_TWO when another object already has the name
 * being saved.
 */
package com.selnotia.chart.ref;

import com.selnotia.util.ChildErrorType;
import com.selnotia.util.XlsException;

public class ErrorCodes
    extends ChildErrorType
{

    /**
     * The descriptor goes to ChildErrorType unchanged.
     */
    public ErrorCodes( XlsException.ErrorDescriptor desc )
    {
        super( desc );
    }

	/**
	 * Descriptors pair the pivot resource table with a code; the codes are looked up, not interpreted
	 * here.
	 */
	public static final XlsException.ErrorDescriptor ERROR_ONE =
		new XlsException.ErrorDescriptor( PivotResourceNames.class, 0x4000000b );
	public static final XlsException.ErrorDescriptor ERROR_TWO =
		new XlsException.ErrorDescriptor( PivotResourceNames.class, 0x4000000a );
	public static final XlsException.ErrorDescriptor ERROR_THREE =
		new XlsException.ErrorDescriptor( PivotResourceNames.class, 0x40000013 );
	public static final XlsException.ErrorDescriptor ERROR_FOUR =
		new XlsException.ErrorDescriptor( PivotResourceNames.class, 0x40000016 );
	public static final XlsException.ErrorDescriptor NAME_EXISTS =
		new XlsException.ErrorDescriptor( PivotResourceNames.class, 0x40000017 );
	public static final XlsException.ErrorDescriptor DUPLICATE_NAME =
		new XlsException.ErrorDescriptor( PivotResourceNames.class, 0x40000018 );

}
