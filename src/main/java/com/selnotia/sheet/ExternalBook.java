package com.selnotia.sheet;

/**
 * Another book the formulas of a book refer to, as a reader meets it: setReference gives its path
 * and the names of its sheets, and adds it to the book's table of external books, where formulas
 * name it by its number.
 */
public class ExternalBook {

	private final Workbook book;
	private String[] sheetNames = new String[0];

	public ExternalBook(Workbook book) {
		this.book = book;
	}

	/** The book at path, with its sheets, as the formulas of this book name it. */
	public void setReference(boolean self, boolean addIn, String path, String[] sheetNames) {
		this.sheetNames = sheetNames;
		book.externalTable.add(new com.selnotia.biff.BiffBook.External(path));
		// the link the formulas name it by, with its sheets: "[n]" is the n-th book of the link table
		com.selnotia.formula.LoadOptions link = book.getTokenVisitor().addWorkbookRef(self ? book : null, addIn, path, book);
		for (String name : sheetNames)
			if (link.indexOfSheet(name) < 0)
				link.addSheet(name);
	}

	public String[] getSheetNames() {
		return sheetNames;
	}
}
