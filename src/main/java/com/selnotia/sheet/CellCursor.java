package com.selnotia.sheet;

/**
 * The cell an engine's range is on (moveTo), as an entry reaches it: a value typed into it goes
 * in as the user would type it, into each sheet of the range.
 */
public class CellCursor {

	private final SheetCalc calc;

	CellCursor(SheetCalc calc) {
		this.calc = calc;
	}

	/** Enters the text: a formula when it starts with '=', else a value read as typed. */
	public int setValue(String value) throws com.selnotia.core.BookException {
		return calc.getGuardedView().setFormula(value);
	}

	public String getValue() throws com.selnotia.core.BookException {
		return calc.getGuardedView().getFormula();
	}
}
