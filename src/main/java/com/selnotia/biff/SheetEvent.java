package com.selnotia.biff;

/**
 * A defined name that a formula consists of, as the calculation engine hears of it: a change of
 * the name changes the formulas that use it, and a formula is made that stands for the name.
 */
public class SheetEvent extends ExternalRef {

	public SheetEvent(BiffBook book, SheetData sheet, int index) {
		super(book, sheet, index);
	}
}
