package com.selnotia.formula;

import com.selnotia.biff.BiffBook;

/**
 * The formula context of a book: its link table (the books, sheets and names its formulas refer
 * to), through which formulas are read and written.
 */
public class FormulaContext {
	public final BiffBook book;

	public FormulaContext(BiffBook book) {
		this.book = book;
	}

	public TokenVisitor getLinks() {
		return book.getTokenVisitor();
	}
}
