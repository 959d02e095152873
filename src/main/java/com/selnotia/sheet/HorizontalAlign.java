package com.selnotia.sheet;

/**
 * The encryption of a password-protected file by its code: 1 the legacy XOR obfuscation, 2 the
 * standard RC4 encryption of the binary format, 3 strong (AES) encryption.
 */
public enum HorizontalAlign {
	XOR(1),
	STANDARD(2),
	STRONG(3);

	private final short code;

	HorizontalAlign(int code) {
		this.code = (short) code;
	}

	public short getCode() {
		return code;
	}

	public boolean isStrong() {
		return this == STRONG;
	}

	/** The encryption of that code; the standard one for any other code. */
	public static HorizontalAlign fromCode(short code) {
		for (HorizontalAlign a : values())
			if (a.code == code)
				return a;
		return STANDARD;
	}
}
