package com.selnotia.sheet;

/** The formula context of a workbook: what its formulas are read and written against. */
public class FormulaBook extends com.selnotia.formula.FormulaContext {

	public FormulaBook(Workbook book) {
		super(book);
	}
}
