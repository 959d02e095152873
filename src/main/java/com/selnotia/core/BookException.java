package com.selnotia.core;

/**
 * The exception of the workbook API. It carries a short error code, or wraps the exception that
 * made the call fail. The engine's XlsException and the sheet's SheetException are the same error
 * under other names: they extend this class, and all three are unchecked, since the engine declares
 * them interchangeably.
 */
public class BookException extends RuntimeException {

	private final short code;

	public BookException(short code) {
		this(code, "error " + code, null);
	}

	public BookException(Exception cause) {
		this((short) 0, cause);
	}

	public BookException(short code, Exception cause) {
		this(code, cause != null ? cause.getMessage() : "error " + code, cause);
	}

	public BookException(short code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public short getCode() {
		return code;
	}
}
