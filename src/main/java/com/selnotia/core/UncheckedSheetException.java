package com.selnotia.core;

/** A checked error of a sheet operation carried out of code that may not declare it. */
public class UncheckedSheetException extends RuntimeException {

	public UncheckedSheetException(Throwable cause) {
		super(cause);
	}
}
