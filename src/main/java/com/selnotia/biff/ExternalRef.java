package com.selnotia.biff;

/**
 * A defined name as a reference names it: the book it belongs to, the sheet it is local to (null
 * for a name of the whole book) and its place in the book's list of names.
 */
public class ExternalRef {
	private final BiffBook book;
	/** The sheet the name is local to; null for a name of the whole book. */
	public final SheetData sheet;
	/** The place of the name in its book's list. */
	public final int index;

	public ExternalRef(BiffBook book, SheetData sheet, int index) {
		this.book = book;
		this.sheet = sheet;
		this.index = index;
	}

	public BiffBook getBook() {
		return book;
	}

	/** The name as its book holds it now; null once it is gone. */
	public BookName getName() {
		return book != null ? book.getName(index) : null;
	}

	public String getNameText() {
		BookName name = getName();
		return name != null ? name.getName() : null;
	}

	/** The name is one of the built-in names, which a reference writes by its code. */
	public boolean isMulti() {
		BookName name = getName();
		return name != null && name.builtIn;
	}

	/** The text a reference shows for the name: the name as it is called now. */
	public String getRefText() {
		return getNameText();
	}

	/** The place of the name in a copy of its book, where names keep their places. */
	public int getLegacyNewIndex() {
		return index;
	}
}
