package com.selnotia.sheet;

/**
 * Finds the defined names of a book by their text, for the cell they are used from: the name local
 * to the cell's sheet first, else the book's.
 */
public class NameParser {

	private final Workbook book;

	NameParser(Workbook book) {
		this.book = book;
	}

	public NameParser getNameResolver() {
		return this;
	}

	/** The name as read at row, col of sheet; null when the book has no such name. */
	public NameFormula resolve(String name, SheetModel sheet, int row, int col, boolean strict,
			com.selnotia.util.ParseContext options) {
		String text = name != null && name.startsWith("=") ? name.substring(1) : name;
		DefinedName n = sheet != null ? book.findName(text, sheet) : book.findName(text);
		if (n == null && !strict) {
			Object scoped = book.findScopedName(text);
			n = scoped instanceof DefinedName ? (DefinedName) scoped : null;
		}
		return n != null ? new NameFormula(n, sheet) : null;
	}
}
