package com.selnotia.biff;

import com.selnotia.util.XlsException;

/**
 * An operation would put cells beyond the last row or column of a sheet.
 */
public class SheetLimitException extends XlsException {

	/** More rows than the sheet holds would be filled. */
	public static final XlsException.ErrorDescriptor ROWS_EXCEEDED =
		new XlsException.ErrorDescriptor(StringResources.class, 0x40000060);
	/** More columns than the sheet holds would be filled. */
	public static final XlsException.ErrorDescriptor COLUMNS_EXCEEDED =
		new XlsException.ErrorDescriptor(StringResources.class, 0x40000061);

	public SheetLimitException(XlsException.ErrorDescriptor descriptor) {
		super(descriptor);
	}
}
