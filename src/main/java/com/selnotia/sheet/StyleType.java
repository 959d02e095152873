package com.selnotia.sheet;

/**
 * The file formats a workbook is written in, by the codes callers give: 11 the binary workbook
 * package, 3 comma separated text, 4 tab separated text, 16 and 15 their Unicode forms.
 */
public enum StyleType implements FileFormat {
	OOXML(11, true, true),
	CSV(3, false, false),
	TAB_SEPARATED(4, false, false),
	UNICODE_CSV(16, false, false),
	UNICODE_TAB_SEPARATED(15, false, false);

	/** The format a file is taken to be in until its content tells otherwise. */
	public static final StyleType DEFAULT = OOXML;

	private final short code;
	private final boolean isPackage;
	private final boolean protection;

	StyleType(int code, boolean isPackage, boolean protection) {
		this.code = (short) code;
		this.isPackage = isPackage;
		this.protection = protection;
	}

	public short getCode() {
		return code;
	}

	public boolean isPackage() {
		return isPackage;
	}

	public boolean supportsProtection() {
		return protection;
	}

	/** The format with that code, or null for one a workbook isn't written in. */
	public static StyleType fromCode(short code) {
		for (StyleType t : values())
			if (t.code == code)
				return t;
		return null;
	}
}
