package com.selnotia.sheet;

/**
 * A defined name of a book as the engine lists it (a DefinedName is one): the book's name record,
 * with the sheet it is local to.
 */
public class NameEntry extends com.selnotia.biff.BookName {

	/** The sheet the name is local to, or null for a name of the whole workbook. */
	public SheetImpl sheet;

	public NameEntry(String name, int sheetIndex, int index, com.selnotia.biff.Evaluation formula) {
		super(name, sheetIndex, index, formula);
	}
}
