package com.selnotia.core;

/** Codes of errors of protected sheets and books. */
public final class Errors {
	/** The sheet is protected with another password. */
	public static final short SHEET_PASSWORD = 33;

	private Errors() {
	}
}
