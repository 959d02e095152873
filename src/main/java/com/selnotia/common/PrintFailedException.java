package com.selnotia.common;

/**
 * Printing failed: the printer refused the job, or the pages could not be laid out.
 */
public class PrintFailedException extends com.selnotia.sheet.SheetException {

	/** The code of the error. */
	public static final short PRINT_FAILED = 39;

	public PrintFailedException() {
		super(PRINT_FAILED);
	}

	public PrintFailedException(RuntimeException cause) {
		super(cause);
	}
}
