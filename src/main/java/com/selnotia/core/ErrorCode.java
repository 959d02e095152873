package com.selnotia.core;

/** Codes of the errors of formulas and links. */
public final class ErrorCode {
	/** An argument out of its range. */
	public static final short INVALID_ARGUMENT = 2;
	/** A link whose target is no cell, range, name or address. */
	public static final short BAD_LINK_TARGET = 54;

	private ErrorCode() {
	}
}
