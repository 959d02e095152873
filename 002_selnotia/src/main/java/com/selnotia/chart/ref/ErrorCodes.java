package com.selnotia.chart.ref;

import com.selnotia.chart.BiffErrorBase;
import com.selnotia.util.XlsException;

public class ErrorCodes
    extends BiffErrorBase
{

    public ErrorCodes( XlsException.ErrorDescriptor desc )
    {
        super( desc );
    }

	/**
	 * Descriptors pair ChartErrorSource with a code; the codes are looked up, not interpreted
	 * here.
	 */
	public static final XlsException.ErrorDescriptor ERROR_ONE =
		new XlsException.ErrorDescriptor( ChartErrorSource.class, 0x4000000b );
	public static final XlsException.ErrorDescriptor ERROR_TWO =
		new XlsException.ErrorDescriptor( ChartErrorSource.class, 0x4000000a );
	public static final XlsException.ErrorDescriptor ERROR_THREE =
		new XlsException.ErrorDescriptor( ChartErrorSource.class, 0x40000013 );
	public static final XlsException.ErrorDescriptor ERROR_FOUR =
		new XlsException.ErrorDescriptor( ChartErrorSource.class, 0x40000016 );

}
