package com.selnotia.sheet;

/**
 * The calculation engine of a book as the workbook readers reach it: its context, and the links
 * to other books it resolves formulas through.
 */
public interface CalcEngine {

	/** The shared state the engine reads formulas in. */
	com.selnotia.core.Sheet2 getContext();

	/** Adds the book link names to the external books the formulas of book refer to. */
	default void attach(com.selnotia.formula.ExternalLink link, Workbook book) {
		java.util.List<String> names = link.getSheetNames();
		new ExternalBook(book).setReference(false, false, link.getPartPath(), names.toArray(new String[names.size()]));
	}
}
