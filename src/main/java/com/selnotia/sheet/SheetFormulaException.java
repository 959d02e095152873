package com.selnotia.sheet;

/**
 * A formula can't be stored in the cell.
 */
public class SheetFormulaException extends com.selnotia.core.BookException {

	public SheetFormulaException() {
		super((short) 1);
	}

	public SheetFormulaException(short code) {
		super(code);
	}

	public SheetFormulaException(Exception cause) {
		super(cause);
	}
}
