package com.selnotia.sheet;

/**
 * A file format a workbook is read from or written to, by its code. The formats are the
 * constants of StyleType.
 */
public interface FileFormat {
	/** The binary workbook package (a compound file holding the Workbook stream). */
	StyleType OOXML = StyleType.OOXML;
	StyleType CSV = StyleType.CSV;
	StyleType TAB_SEPARATED = StyleType.TAB_SEPARATED;
	StyleType UNICODE_CSV = StyleType.UNICODE_CSV;
	StyleType UNICODE_TAB_SEPARATED = StyleType.UNICODE_TAB_SEPARATED;

	short getCode();

	/** The workbook is written as a package rather than as text. */
	boolean isPackage();

	/** The format can carry an open or modify password. */
	boolean supportsProtection();
}
