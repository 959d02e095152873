package com.selnotia.formula;

/**
 * A formula (or a format code) read from a file is not valid text: a FormulaException of the
 * SYNTAX kind.
 */
public class FormulaSyntaxException extends com.selnotia.sheet.FormulaException {

	public FormulaSyntaxException() {
		super(SYNTAX);
	}

	public FormulaSyntaxException(Exception cause) {
		super(cause);
	}
}
